/*
 * A serializable result of a batch of structure lookups that keeps successes and failures apart,
 * so one bad id leaves the other templates' structures usable.
 */
package kd.epm.eb.ai.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;

/**
 * The structures of several templates by template id, and per id that failed, its message.
 */
public class TemplateStructureResultPojo implements Serializable {
    /**
     * Maps a template id to its dimensions, area by area.
     */
    private Map<String, List<DimsItem>> templateStructureMap;
    /**
     * Maps a template id to the message explaining why its lookup failed.
     */
    private Map<String, String> errorMap;

    public Map<String, List<DimsItem>> getTemplateStructureMap() {
        return templateStructureMap;
    }

    public void setTemplateStructureMap(Map<String, List<DimsItem>> templateStructureMap) {
        this.templateStructureMap = templateStructureMap;
    }

    public Map<String, String> getErrorMap() {
        return errorMap;
    }

    public void setErrorMap(Map<String, String> errorMap) {
        this.errorMap = errorMap;
    }
}
