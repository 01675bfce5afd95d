// Stand-in for the list-view framework of the web client (not served by any registry): the view
// being shown and the request that asked for it.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final String viewName;
    private final HttpServletRequest request;

    public ViewContext(String viewName, HttpServletRequest request) {
        this.viewName = viewName;
        this.request = request;
    }

    public String getViewName() {
        return viewName;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
