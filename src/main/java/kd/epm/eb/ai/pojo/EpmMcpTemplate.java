/*
 * A plain serializable carrier for one template as a tool lists it, filled through setters with no
 * checks. Every field is text and is null until set.
 */
package kd.epm.eb.ai.pojo;

import java.io.Serializable;

/**
 * A template as the assistant's tools list it, with its model.
 */
public class EpmMcpTemplate implements Serializable {
    private String id;
    private String number;
    private String name;
    /**
     * The model's number and name sit flat beside the template's own fields rather than in a
     * nested model object.
     */
    private String modelNumber;
    private String modelName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
