/*
 * Carries one compression job's output from CompressUtil.buildCommand: the argument list and its
 * quoted string, the clipped duration in milliseconds, source size and scale factors.
 */
package com.prilalia.app.compress;

import java.math.BigDecimal;
import java.util.List;

public class CompressBean {

    public final int screenWidth;

    public double srcWidth;
    public double srcHeight;
    public double xScale;
    public double yScale;
    public BigDecimal fontSizeScale;
    public List<String> commandList;
    public String commands;
    public long duration;

    public CompressBean(int screenWidth) {
        this.screenWidth = screenWidth;
    }

}
