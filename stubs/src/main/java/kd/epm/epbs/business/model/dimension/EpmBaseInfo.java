// Stand-in for what the planning base platform's model objects share: id, number and name.
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.LocaleString;

public class EpmBaseInfo {
    private final long id;
    private final String number;
    private final LocaleString name;

    public EpmBaseInfo(long id, String number, LocaleString name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }
}
