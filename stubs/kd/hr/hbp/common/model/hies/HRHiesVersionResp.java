// Stand-in for the HR platform's answer of the import/export page version check (true: the old page).
package kd.hr.hbp.common.model.hies;

import java.io.Serializable;

public class HRHiesVersionResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean oldVersion;

    public HRHiesVersionResp(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }

    public boolean isOldVersion() {
        return oldVersion;
    }
}
