// Stand-in for the list-view framework of the web client (not served by any registry). A view is
// configured in the tables ViewConfiguration (its controller and column transformer classes) and
// ACColumnConfiguration (its columns, in COLUMNINDEX order, each naming the label of a selected
// column in COLUMNALIAS). The runner asks the controller for the query, runs it, passes every
// cell through the transformer and writes a plain HTML table.
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ViewRunner {
    private ViewRunner() {
    }

    private static TransformerContext cell(Row column, Map<String, Object> values) {
        DataObject configuration = new DataObject();
        configuration.addRow(column);
        return new TransformerContext((String) column.get("COLUMNALIAS"), configuration, values);
    }

    public static void render(String viewName, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Row view = DataAccess.get("ViewConfiguration",
                new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL)).getRow("ViewConfiguration");
        if (view == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown view " + viewName);
            return;
        }
        ViewController controller = (ViewController) Class.forName((String) view.get("CONTROLLER")).getDeclaredConstructor().newInstance();
        DefaultTransformer transformer = view.get("TRANSFORMER") == null ? new DefaultTransformer()
                : (DefaultTransformer) Class.forName((String) view.get("TRANSFORMER")).getDeclaredConstructor().newInstance();
        SelectQuery columnsQuery = new SelectQueryImpl(Table.getTable("ACColumnConfiguration"));
        columnsQuery.addSelectColumn(Column.getColumn("ACColumnConfiguration", "*"));
        columnsQuery.setCriteria(new Criteria(Column.getColumn("ACColumnConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL));
        columnsQuery.addSortColumn(new SortColumn(Column.getColumn("ACColumnConfiguration", "COLUMNINDEX"), true));
        List<Row> columns = new ArrayList<Row>();
        for (Iterator rows = DataAccess.get(columnsQuery).getRows("ACColumnConfiguration"); rows.hasNext();) {
            columns.add((Row) rows.next());
        }
        SelectQuery query = controller.fetchAndCacheSelectQuery(new ViewContext(viewName, request));
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><body><table class=\"listview\" id=\"" + viewName + "\"><tr>");
        try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet rows = RelationalAPI.getInstance().executeQuery(query, connection)) {
            List<String> labels = new ArrayList<String>();
            for (int i = 1; i <= rows.getColumnCount(); i++) {
                labels.add(rows.getColumnName(i).toUpperCase());
            }
            List<Boolean> shown = new ArrayList<Boolean>();
            for (Row column : columns) {
                shown.add(transformer.isColumnRendererable(cell(column, new HashMap<String, Object>())));
                if (shown.get(shown.size() - 1)) {
                    out.print("<th>" + column.get("DISPLAYNAME") + "</th>");
                }
            }
            out.println("</tr>");
            while (rows.next()) {
                Map<String, Object> values = new HashMap<String, Object>();
                for (int i = 0; i < labels.size(); i++) {
                    values.putIfAbsent(labels.get(i), rows.getValue(i + 1));
                }
                StringBuilder cells = new StringBuilder("<tr>");
                for (int i = 0; i < columns.size(); i++) {
                    if (shown.get(i)) {
                        TransformerContext cell = cell(columns.get(i), values);
                        transformer.renderCell(cell);
                        Object value = cell.getRenderedAttributes().get("VALUE");
                        cells.append("<td>").append(value == null ? "" : value).append("</td>");
                    }
                }
                out.println(cells.append("</tr>"));
            }
        }
        out.println("</table></body></html>");
    }
}
