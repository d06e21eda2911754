/*
 * Collects a batch save's outcome. Callers add messages to the set and nested maps returned by the
 * getters, which are the live fields. toMap then turns them into the API's result map.
 */
package kd.epm.eb.common.permission;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of a batch: whether anything was saved, the errors of the whole batch, and those of the
 * rows by dimension key, "user" or "group", and the user's or group's number.
 */
public class DimPermBatchResponse {
    private boolean successSave;
    private final Set<String> baseErrorMsg = new LinkedHashSet<>();
    private final Map<String, Map<String, Map<String, Set<String>>>> errorMap = new LinkedHashMap<>();

    public boolean isSuccessSave() {
        return successSave;
    }

    public void setSuccessSave(boolean successSave) {
        this.successSave = successSave;
    }

    public Set<String> getBaseErrorMsg() {
        return baseErrorMsg;
    }

    public Map<String, Map<String, Map<String, Set<String>>>> getErrorMap() {
        return errorMap;
    }

    /** The result map of the API: successSave, baseErrorMsg and the row errors that are not empty. */
    public Map<String, Object> toMap() {
        // Only non-empty message sets are copied. Example: under key E#A, user u1 with no messages
        // and u2 with one leaves only u2, and a key whose users all have none disappears.
        Map<String, Map<String, Map<String, Set<String>>>> errors = new LinkedHashMap<>();
        errorMap.forEach((dims, byType) -> byType.forEach((type, byName) -> byName.forEach((name, messages) -> {
            if (!messages.isEmpty()) {
                errors.computeIfAbsent(dims, k -> new LinkedHashMap<>()).computeIfAbsent(type, k -> new LinkedHashMap<>()).put(name, messages);
            }
        })));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("successSave", successSave);
        // The live set goes into the result, not a copy.
        result.put("baseErrorMsg", baseErrorMsg);
        result.put("errorMap", errors);
        return result;
    }
}
