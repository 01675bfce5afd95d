// Stand-in for the list-view framework of the web client: the controller of a view gives the query
// whose rows the view lists.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.SelectQuery;

public interface ViewController {
    SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception;
}
