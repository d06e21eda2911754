/*
 * The concrete view type the cache builds from each view row; all its behaviour comes from
 * AbstractView.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.algo.Row;

/**
 * A view of a dimension, read from a t_eb_dimensionview row.
 */
public class View extends AbstractView {

    public View(Row row, Dimension dimension) {
        super(row, dimension);
    }
}
