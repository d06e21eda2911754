/*
 * Turns the JSON-shaped tool parameters into string maps. The parameter is written out as JSON and
 * read back as a tree, so the array and object checks apply to whatever value it held.
 */
package kd.epm.eb.ai.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Parameter conversions of the assistant's tools.
 */
public class EpmToolUtils {

    /** The fields of an object node as texts, in order; anything else gives an empty map. */
    public static Map<String, String> convertObjectNodeToMap(JsonNode node) {
        Map<String, String> map = new LinkedHashMap<>();
        if (node != null && node.isObject()) {
            // asText() gives the text form of each value: {"Account":"A1","Qty":5} becomes
            // Account=A1 and Qty=5, and a nested object or array gives an empty text.
            node.fields().forEachRemaining(e -> map.put(e.getKey(), e.getValue().asText()));
        }
        return map;
    }

    /** dimAndMemberMapList of the parameters: per cell, dimension number to member number. */
    public static List<Map<String, String>> getDimAndMemberMapList(Map<String, Object> params) {
        List<Map<String, String>> list = new ArrayList<>();
        JsonNode node = JsonUtils.readTree(JsonUtils.getJsonString(params.get("dimAndMemberMapList")));
        // A missing or non-array parameter gives an empty list, which
        // EpmToolServiceImpl.required() rejects.
        if (node != null && node.isArray()) {
            node.forEach(cell -> list.add(convertObjectNodeToMap(cell)));
        }
        return list;
    }
}
