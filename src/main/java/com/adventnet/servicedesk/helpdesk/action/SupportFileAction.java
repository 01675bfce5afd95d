package com.adventnet.servicedesk.helpdesk.action;

/**
 * Base of the actions that create a support file; the MSP edition's detailed variant does the work.
 */
public class SupportFileAction {
}
