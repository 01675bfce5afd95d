package com.calvodex.servicedesk.mvc;

/**
 * Base of the form beans. The front controller fills a new bean from the request parameters
 * through its setters before the action runs.
 */
public class ActionForm {
}
