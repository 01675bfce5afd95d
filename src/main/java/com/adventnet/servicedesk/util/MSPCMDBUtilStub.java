package com.adventnet.servicedesk.util;

/**
 * Marks the MSP edition's CMDB utility, which CMDBUtil.getInstance() hands out.
 */
public interface MSPCMDBUtilStub {
}
