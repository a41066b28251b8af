package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud 5+ runtime's web view, which is not served: the runtime hands the page
 * a script through it.
 */
public interface IWebview {

    void evalJS(String js);
}
