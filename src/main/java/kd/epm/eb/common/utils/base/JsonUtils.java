package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON conversions of the open APIs' results and of their logs (Jackson).
 */
public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    /** Leaves out null values and blank texts, of object properties and of map entries alike. */
    private static final ObjectMapper NON_NULL_AND_BLANK = MAPPER.copy().setDefaultPropertyInclusion(JsonInclude.Value.construct(
            JsonInclude.Include.CUSTOM, JsonInclude.Include.CUSTOM, NullOrBlank.class, NullOrBlank.class));

    /** The value as the type given (maps, lists, plain values), without its null values and blank texts. */
    public static <T, R> R convertValueNonNullAndBlank(T value, TypeReference<R> type) {
        return NON_NULL_AND_BLANK.convertValue(value, type);
    }

    /** The value as JSON text; a value Jackson cannot write gives its plain text. */
    public static String getJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return String.valueOf(value);
        }
    }

    /** The inclusion filter: equal to (so leaving out) null and blank texts. */
    private static class NullOrBlank {
        @Override
        public boolean equals(Object value) {
            return value == null || value instanceof String && ((String) value).trim().isEmpty();
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }
}
