/*
 * Paths map to actions through a table that init builds once from the XML file, and service only
 * reads it after that. For each request, service strips ".do" from the path to find the mapping.
 * It then sets the thread-local account context, stores the uploaded files, builds the form, and
 * calls execute on a cached action instance. The context is cleared in a finally block, which also
 * rolls back a transaction left active, and only then is the response forwarded or redirected.
 * setRequestContext and clearRequestContext give other entry points the same pair of calls, and
 * each set must be followed by a clear.
 */
package com.calvodex.servicedesk.mvc;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.adventnet.iam.security.UploadedFileItem;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import javax.servlet.http.Part;

/**
 * Front controller of the *.do paths. It reads the mapping file named by the init parameter
 * "config", fills the action's form bean from the request parameters, sets the per-request
 * context, calls the action's execute method and forwards or redirects to the forward it returns.
 * An action that returns null has written the response itself.
 */
public class ActionServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());

	/**
	 * Filled only in init, which the container completes before any service call. A later action
	 * with the same path replaces the earlier one.
	 */
	private final Map<String, ActionMapping> mappings = new HashMap<String, ActionMapping>();
	/**
	 * Holds one instance per action class name, created on first use and shared by all concurrent
	 * requests, so an action must keep no per-request state in fields.
	 */
	private final Map<String, Object> actions = new ConcurrentHashMap<String, Object>();

	public void init() throws ServletException {
		String config = getInitParameter("config");
		// A missing file or a parse error reaches the catch below, and the servlet then fails to
		// start.
		try (InputStream in = getServletContext().getResourceAsStream(config)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature set, a mapping file that contains a DOCTYPE declaration is refused
			// when parsed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(in);
			Map<String, ActionForward> globalForwards = new HashMap<String, ActionForward>();
			NodeList globals = document.getElementsByTagName("global-forward");
			for (int i = 0; i < globals.getLength(); i++) {
				Element forward = (Element) globals.item(i);
				globalForwards.put(forward.getAttribute("name"), toForward(forward));
			}
			NodeList actionElements = document.getElementsByTagName("action");
			for (int i = 0; i < actionElements.getLength(); i++) {
				Element action = (Element) actionElements.item(i);
				ActionMapping mapping = new ActionMapping(action.getAttribute("path"), action.getAttribute("type"),
						action.hasAttribute("form") ? action.getAttribute("form") : null);
				mapping.setParameter(action.hasAttribute("parameter") ? action.getAttribute("parameter") : null);
				// Global forwards are added first, so an action's own forward with the same name
				// replaces the global one in the map.
				for (Map.Entry<String, ActionForward> global : globalForwards.entrySet()) {
					mapping.addForward(global.getKey(), global.getValue());
				}
				// Searches only below this action element, so each action gets only its own
				// forward elements.
				NodeList forwards = action.getElementsByTagName("forward");
				for (int j = 0; j < forwards.getLength(); j++) {
					Element forward = (Element) forwards.item(j);
					mapping.addForward(forward.getAttribute("name"), toForward(forward));
				}
				mappings.put(mapping.getPath(), mapping);
			}
		} catch (Exception e) {
			throw new ServletException("Cannot read the mapping file " + config, e);
		}
	}

	private static ActionForward toForward(Element forward) {
		// getAttribute gives "" for an absent attribute, so redirect is true only for exactly
		// "true"; a missing path becomes "".
		return new ActionForward(forward.getAttribute("path"), "true".equals(forward.getAttribute("redirect")));
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath();
		// For example, "/WorkOrder.do" is looked up as "/WorkOrder"; a path without ".do" is
		// looked up unchanged.
		ActionMapping mapping = mappings.get(path.endsWith(".do") ? path.substring(0, path.length() - 3) : path);
		if (mapping == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ActionForward forward;
		try {
			// The context is set first so that form setters and the action see the account;
			// uploads are stored before the form is built.
			setContext(request);
			readUploadedFiles(request);
			ActionForm form = createForm(mapping, request);
			// A class that cannot be created raises IllegalStateException, which the generic catch
			// wraps in a ServletException.
			Object action = actions.computeIfAbsent(mapping.getType(), ActionServlet::newInstance);
			// Looked up by exact public signature, so an action class needs no base type, only
			// this method.
			Method execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class,
					HttpServletRequest.class, HttpServletResponse.class);
			forward = (ActionForward) execute.invoke(action, mapping, form, request, response);
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.SEVERE, "Action " + mapping.getPath() + " failed", e.getCause());
			throw new ServletException(e.getCause());
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			// Runs on success and on failure, so a pooled thread never carries this request's
			// context into the next one. It runs before the dispatch below, so the target page
			// runs with the context already cleared.
			clearContext();
		}
		// No forward or no path means the action wrote the response itself.
		if (forward == null || forward.getPath() == null) {
			return;
		}
		if (forward.getRedirect()) {
			// Paths starting with "/" get the context path added: "/WorkOrder.do" under "/sd"
			// becomes "/sd/WorkOrder.do". Other paths are sent unchanged.
			response.sendRedirect(forward.getPath().startsWith("/") ? request.getContextPath() + forward.getPath() : forward.getPath());
		} else {
			request.getRequestDispatcher(forward.getPath()).forward(request, response);
		}
	}

	private static Object newInstance(String type) {
		try {
			// Needs an accessible constructor with no arguments; a private one throws
			// IllegalAccessException.
			return Class.forName(type).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the action " + type, e);
		}
	}

	/** A new form bean of the mapping, each request parameter given to the setter of its name. */
	private ActionForm createForm(ActionMapping mapping, HttpServletRequest request) throws ReflectiveOperationException {
		// A mapping without a form gives the action a null form and sets no "form" attribute.
		if (mapping.getFormType() == null) {
			return null;
		}
		// A class that does not extend ActionForm fails the cast here, and the request ends in a
		// ServletException.
		ActionForm form = (ActionForm) Class.forName(mapping.getFormType()).getDeclaredConstructor().newInstance();
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			String name = parameter.getKey();
			// Skipped because charAt(0) would throw on an empty name.
			if (name.isEmpty()) {
				continue;
			}
			// For example, "userName" becomes "setUserName".
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method method : form.getClass().getMethods()) {
				// Only the first public one-argument method with that name is tried, inherited
				// ones included.
				if (method.getName().equals(setter) && method.getParameterCount() == 1) {
					Object value = convert(parameter.getValue(), method.getParameterTypes()[0]);
					// A null from convert (unsupported type or bad number) leaves the field at its
					// default.
					if (value != null) {
						method.invoke(form, value);
					}
					break;
				}
			}
		}
		request.setAttribute("form", form);
		return form;
	}

	private static Object convert(String[] values, Class<?> type) {
		// Only the first value is used, except for String[] setters; no values gives null.
		String value = values.length == 0 ? null : values[0];
		try {
			if (type == String[].class) {
				return values;
			} else if (type == String.class) {
				return value;
			} else if (type == Boolean.class || type == boolean.class) {
				// "on" (a checked checkbox) or "true", in any case, gives true; anything else,
				// even an absent value, gives false.
				return Boolean.valueOf("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value));
			} else if (type == Long.class || type == long.class) {
				// " 42 " gives 42; "4x" throws NumberFormatException and a null value throws
				// NullPointerException, and both make the result null.
				return Long.valueOf(value.trim());
			} else if (type == Integer.class || type == int.class) {
				return Integer.valueOf(value.trim());
			}
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
		// Any other parameter type gives null, so its setter is never called.
		return null;
	}

	/**
	 * The MSP context of the request: the request itself and the current account, which is the
	 * requester's own account, else the persistentAccountId parameter or session attribute, else 0.
	 */
	private static void setContext(HttpServletRequest request) throws Exception {
		HashMap resources = new HashMap();
		resources.put("15", request);
		MSPThreadLocal.set(resources);
		// The parameter is kept in the session for later requests, unless fromAccTab is "true".
		if (request.getParameter("persistentAccountId") != null && !"true".equals(request.getParameter("fromAccTab"))) {
			request.getSession().setAttribute("persistentAccountId", request.getParameter("persistentAccountId"));
		}
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		Object accountId = null;
		// The requester's own account is looked up only for users who are not technicians;
		// technicians fall through to the parameter or the session.
		if (userId != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			accountId = AccountUtil.getInstance().getRequesterAccount(userId);
		}
		if (accountId == null) {
			accountId = request.getParameter("persistentAccountId");
		}
		// An empty parameter also falls back to the session value; when neither gives a value, "0"
		// is stored below.
		if (accountId == null || accountId.toString().isEmpty()) {
			accountId = request.getSession().getAttribute("persistentAccountId");
		}
		resources.put("1", accountId == null ? "0" : accountId.toString());
		boolean viewAll = true;
		// viewAll stays true only when the user has none of the four roles; a user in ViewQueueReq
		// gets false.
		for (String role : new String[] {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"}) {
			viewAll &= !request.isUserInRole(role);
		}
		resources.put("14", viewAll);
		// Runs after the account is stored, so AccountThreadLocal receives the account that the
		// MSP thread-local now reports.
		AccountThreadLocal.setAccountId(MSPThreadLocal.getAccountId());
	}

	private static void clearContext() {
		MSPThreadLocal.set(null);
		AccountThreadLocal.setAccountId(null);
		MDHThreadLocal.remove();
		try {
			// Work that an action began but did not commit is discarded here. A failure is only
			// logged, so the request's outcome is kept.
			if (ResourcesUtil.getInstance().getUserTransaction().getStatus() == Status.STATUS_ACTIVE) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot end the request's transaction", e);
		}
	}

	/** Sets the per-request context of *.do requests for another entry point (the v3 API). */
	public static void setRequestContext(HttpServletRequest request) throws Exception {
		// The caller must pair this with clearRequestContext in a finally block, as service does.
		setContext(request);
	}

	/** Clears that context and ends a transaction left running. */
	public static void clearRequestContext() {
		clearContext();
	}

	/**
	 * The files uploaded with a multipart request, each saved to a temporary file, as the request
	 * attribute MULTIPART_FORM_REQUEST (a list of UploadedFileItem).
	 */
	private static void readUploadedFiles(HttpServletRequest request) throws IOException, ServletException {
		String contentType = request.getContentType();
		// Compares the prefix case-insensitively; other requests get no MULTIPART_FORM_REQUEST
		// attribute.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
			return;
		}
		ArrayList<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
		for (Part part : request.getParts()) {
			// Parts without a submitted file name are plain fields, which reach the form through
			// the request parameters instead.
			if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty()) {
				// The file goes to the default temporary folder and is removed only when the JVM
				// exits.
				File file = File.createTempFile("upload", null);
				file.deleteOnExit();
				try (InputStream in = part.getInputStream()) {
					// REPLACE_EXISTING is needed because createTempFile has already created the
					// file; without it the copy throws FileAlreadyExistsException.
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// Each item is keyed by the form field name, not by the submitted file name.
				files.add(new UploadedFileItem(part.getName(), file));
			}
		}
		// Set even when the list is empty, for a multipart request without files.
		request.setAttribute("MULTIPART_FORM_REQUEST", files);
	}
}
