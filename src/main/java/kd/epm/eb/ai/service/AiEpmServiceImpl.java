/*
 * Posts a parameter map as one JSON body to the address held in a JVM system property and turns
 * the reply into a ResponsePojo. An unset address, I/O failures and HTTP errors come back as a
 * failed ResponsePojo rather than as an exception. A reply that parses as a JSON object is mapped
 * field by field; any other body is passed through whole.
 */
package kd.epm.eb.ai.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.ai.service.impl.BgmChatbiServiceImpl;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;

/**
 * Hands the assistant's requests on to its model gateway: the parameters are posted as JSON to the address of
 * the setting eb.ai.gateway.url, and the gateway's answer ({status, data, errorCode, message}) comes back.
 */
public class AiEpmServiceImpl {
    public static final String GATEWAY_URL = "eb.ai.gateway.url";

    public ResponsePojo forward(Map<String, Object> params) {
        String url = System.getProperty(GATEWAY_URL);
        // An unset or empty property fails with code ai-gateway-unset before any connection is
        // opened.
        if (StringUtils.isEmpty(url)) {
            return ResponsePojo.fail("ai-gateway-unset", ResManager.loadResFormat("未设置AI网关地址:%1", "AiEpmServiceImpl_0",
                    BgmChatbiServiceImpl.PROJECT, GATEWAY_URL));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Allows up to 5 s to connect and 120 s to wait for the answer; a timeout is an
            // IOException and ends as ai-gateway-error.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JsonUtils.getJsonString(params).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // From status 400 on, getInputStream throws, so the error stream is read instead. That
            // stream is null when the server sent no body, and then the text is empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonNode answer = JsonUtils.readTree(body);
            // A body that is not a JSON object, such as plain text or an array, is passed through
            // whole: as data below status 400, otherwise as the message with the status as code.
            // For example, a 502 text page gives errorCode 502.
            if (answer == null || !answer.isObject()) {
                return code < 400 ? ResponsePojo.success(body) : ResponsePojo.fail(String.valueOf(code), body);
            }
            ResponsePojo response = new ResponsePojo();
            // Success needs both a true status in the body and an HTTP status below 400; a missing
            // status counts as false.
            response.status = answer.path("status").asBoolean(false) && code < 400;
            JsonNode data = answer.path("data");
            // data ends up as text or null: a JSON string is unwrapped, and any other node is
            // written back as JSON, so {"a":1} stays the text {"a":1}.
            response.data = data.isMissingNode() || data.isNull() ? null : data.isTextual() ? data.asText() : data.toString();
            // When the body has no errorCode, a failure takes the HTTP status as its code (status
            // false on HTTP 200 gives 200), and a success keeps null.
            response.errorCode = answer.path("errorCode").asText(response.status ? null : String.valueOf(code));
            response.message = answer.path("message").asText(null);
            return response;
        } catch (IOException e) {
            return ResponsePojo.fail("ai-gateway-error", ThrowableUtils.getMessageString(e));
        }
    }

    /** An answer of the gateway: whether it served the request, its data, else the error code and message. */
    public static class ResponsePojo implements Serializable {
        private Boolean status;
        private Object data;
        private String errorCode;
        private String message;

        static ResponsePojo success(Object data) {
            ResponsePojo response = new ResponsePojo();
            response.status = true;
            response.data = data;
            return response;
        }

        static ResponsePojo fail(String errorCode, String message) {
            ResponsePojo response = new ResponsePojo();
            response.status = false;
            response.errorCode = errorCode;
            response.message = message;
            return response;
        }

        public Boolean getStatus() {
            return status;
        }

        public Object getData() {
            return data;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getMessage() {
            return message;
        }
    }
}
