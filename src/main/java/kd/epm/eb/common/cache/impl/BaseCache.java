/*
 * Base of every cached model object, holding id, number and name with plain getters and setters.
 */
package kd.epm.eb.common.cache.impl;

/**
 * What every object of a model cache has: id, number and name.
 */
public class BaseCache {
    private Long id;
    private String number;
    private String name;

    public BaseCache() {
    }

    /**
     * The values are kept as given, without checks.
     */
    public BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
}
