// Stand-in for the host platform's selected list row (a selector's return type).
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
}
