// Stand-in for the sign-in service that guards the application (the real one is not rebuilt). It
// takes the login name from HTTP Basic authentication, lets the request through when a user of
// that name exists (the password is not checked), and answers getRemoteUser and isUserInRole from
// the AaaLogin, AaaUserRole and AaaRole tables. The user's id is put in the request attribute USER_ID.
package com.adventnet.iam.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        String loginName = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            loginName = decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
        }
        try {
            DataObject user = loginName == null ? null
                    : DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
            if (user == null || user.isEmpty()) {
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            Row login = user.getFirstRow("AaaLogin");
            String name = (String) login.get("NAME");
            Long userId = (Long) login.get("USER_ID");
            Set<String> roles = roles(userId);
            request.setAttribute("USER_ID", userId);
            chain.doFilter(new HttpServletRequestWrapper(request) {
                public String getRemoteUser() {
                    return name;
                }

                public Principal getUserPrincipal() {
                    return () -> name;
                }

                public String getAuthType() {
                    return BASIC_AUTH;
                }

                public boolean isUserInRole(String role) {
                    return roles.contains(role);
                }
            }, resp);
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private static Set<String> roles(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
        query.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserRole", "*"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL));
        Set<String> roles = new HashSet<String>();
        for (Iterator rows = DataAccess.get(query).getRows("AaaRole"); rows.hasNext();) {
            roles.add((String) ((Row) rows.next()).get("NAME"));
        }
        return roles;
    }

    public void destroy() {
    }
}
