package com.adventnet.servicedesk.reports.utils;

import com.adventnet.mspdesk.billing.datasource.AdditionalCostDataSource;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;

/**
 * The billing reports: JasperReports templates filled from the report data sources.
 */
public class ReportUtil {
	private static final ReportUtil UTIL = new ReportUtil();
	private JasperReport additionalCostReport;

	private ReportUtil() {
	}

	public static ReportUtil getInstance() {
		return UTIL;
	}

	/** Undoes the HTML entities that stored text may hold. */
	public String revertSpecialCharacters(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	private synchronized JasperReport getAdditionalCostTemplate() throws Exception {
		if (additionalCostReport == null) {
			try (InputStream template = ReportUtil.class.getResourceAsStream("/reports/AdditionalCostReport.jrxml")) {
				additionalCostReport = JasperCompileManager.compileReport(template);
			}
		}
		return additionalCostReport;
	}

	/**
	 * The additional costs of the billing contract's requests in the period (ms; both null for the
	 * last month) as an HTML page: request id, description and amount of each charge. Outside a
	 * request the contract's own account is the current one.
	 */
	public String getAdditionalCostReport(Long contractId, Long fromDate, Long toDate) throws Exception {
		HashMap map = new HashMap();
		map.put("CONTRACTID", contractId);
		map.put("fromdate", fromDate);
		map.put("todate", toDate);
		map.put("SERVICEPLAN", MSPBillingUtil.getInstance().getServicePlanForContract(contractId));
		HashMap previous = MSPThreadLocal.get();
		HashMap context = new HashMap(previous);
		context.putIfAbsent("1", "0");
		MSPThreadLocal.set(context);
		try {
			HashMap parameters = new HashMap();
			parameters.put("ContractId", contractId);
			JasperPrint print = JasperFillManager.fillReport(getAdditionalCostTemplate(), parameters, new AdditionalCostDataSource(map));
			HtmlExporter exporter = new HtmlExporter();
			exporter.setExporterInput(new SimpleExporterInput(print));
			StringWriter html = new StringWriter();
			exporter.setExporterOutput(new SimpleHtmlExporterOutput(html));
			exporter.exportReport();
			return html.toString();
		} finally {
			MSPThreadLocal.set(previous);
		}
	}
}
