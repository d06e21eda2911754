// Stand-in for the planning base platform's search-index configuration; the module returns none.
package kd.epm.epbs.business.es;

public class EsIndexConfig {
}
