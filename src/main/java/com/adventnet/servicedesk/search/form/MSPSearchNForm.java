package com.adventnet.servicedesk.search.form;

/**
 * The header search of the MSP edition.
 */
public class MSPSearchNForm extends SearchNForm {
}
