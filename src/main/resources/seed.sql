-- The least data a new installation needs, loaded with the schema.

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'administrator'), (2, 'Tom Technician'), (3, 'Rita Requester');
INSERT INTO AaaLogin (USER_ID, NAME) VALUES (1, 'administrator'), (2, 'tech'), (3, 'requester');
INSERT INTO SDUser (USERID, USERTYPE, EMAILID) VALUES (1, 'Technician', 'administrator@msp.example'),
    (2, 'Technician', 'tech@msp.example'), (3, 'Requester', 'rita@sample.example');
INSERT INTO AaaRole (NAME) VALUES ('SDAdmin'), ('HelpdeskConfig'), ('ModifyRequests'), ('ViewRequestsNotInAnySite'),
    ('CreateAccounts'), ('ModifyAccounts'), ('ViewAccounts'), ('AddBillingContract'), ('ViewContract'), ('ViewSolutions'),
    ('SDAccountAdmin'), ('SDAccountManager'), ('SDPointOfContact'), ('SDSiteAdmin');
-- The administrator holds every role but the roles given per account or site.
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole
    WHERE NAME NOT IN ('SDAccountAdmin', 'SDAccountManager', 'SDPointOfContact', 'SDSiteAdmin');

-- The MSP organization, and one account with one site.
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'MSP Organization'), (2, 'Sample Account'), (3, 'Sample Site');
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (1, 'MSP Organization'), (2, 'Sample Account');
INSERT INTO SiteDefinition (SITEID) VALUES (3);
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (2, 3);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MSPSettings', 'MSP_ORGANIZATION', '1');
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'Operations', 3);
-- The technician serves the sample site; the requester works in it.
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (2, 3);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (3, 1);
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (3, 2);
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT 2, ROLE_ID FROM AaaRole WHERE NAME IN ('ModifyRequests', 'ViewAccounts', 'ViewContract', 'ViewSolutions');

-- The built-in CI types, and the CIs of the accounts and users.
INSERT INTO CIType (TYPEID, TYPENAME, TABLENAME) VALUES (1, 'Account', 'CI'), (2, 'Technician', 'CI'), (3, 'Requester', 'CI'),
    (4, 'Support Group', 'CI'), (5, 'Department', 'CI'), (6, 'Workstation', 'CI');
INSERT INTO InternalCIType (TYPEID, TYPENAME) SELECT TYPEID, TYPENAME FROM CIType;
INSERT INTO CI (CIID, CINAME, CITYPEID, SITEID) VALUES (1, 'MSP Organization', 1, NULL), (2, 'Sample Account', 1, NULL),
    (3, 'administrator', 2, NULL), (4, 'Tom Technician', 2, 3), (5, 'Rita Requester', 3, 3), (6, 'Operations', 5, 3);
INSERT INTO PortalAccounts (ACCOUNTID, CIID) VALUES (1, 1), (2, 2);
INSERT INTO PortalUsers (USERID, CIID) VALUES (1, 3), (2, 4), (3, 5);
UPDATE SDUser SET CIID = USERID + 2;
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', TRUE), (2, 'On Hold', TRUE), (3, 'Resolved', FALSE),
    (4, 'Closed', FALSE);
ALTER TABLE StatusDefinition ALTER COLUMN STATUSID RESTART WITH 100;
ALTER TABLE AaaUser ALTER COLUMN USER_ID RESTART WITH 100;
ALTER TABLE SDOrganization ALTER COLUMN ORG_ID RESTART WITH 100;
ALTER TABLE DepartmentDefinition ALTER COLUMN DEPTID RESTART WITH 100;
ALTER TABLE CIType ALTER COLUMN TYPEID RESTART WITH 100;
ALTER TABLE CI ALTER COLUMN CIID RESTART WITH 100;

-- Support tools: the performance monitoring schedule, enabled, hourly.
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (11000, 'PerformanceMonitoringSchedule');
INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS) VALUES (11000, 3);
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD) VALUES (11000, 3600);

-- Requests: the sample account's support address and default site, the settings of contract changes
-- in requests, the request list and requester search views, and the default job sheet.
UPDATE AccountDefinition SET SUPPORT_EMAIL = 'support@sample.example', DEFAULTSITEID = 3 WHERE ORG_ID = 2;
MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES
    ('AssociateContract', 'AllowContractChangeInRequest', 'true'), ('AssociateContract', 'ConvertAllWorklogs', 'true'),
    ('AssociateContract', 'MarkExistingWorklogsNonBillable', 'false'), ('AssociateContract', 'MarkRequestNonBillable', 'false');
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLER, TRANSFORMER) VALUES
    ('RequestListView', 'com.adventnet.servicedesk.helpdesk.workorder.action.RequestListViewController',
     'com.adventnet.servicedesk.helpdesk.workorder.action.MSPWorkOrderColumnTransformer'),
    ('MSPUserListView', 'com.adventnet.servicedesk.search.action.RequesterSearchViewController', NULL);
INSERT INTO ACColumnConfiguration (VIEWNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME) VALUES
    ('RequestListView', 1, 'WORKORDERID', 'ID'), ('RequestListView', 2, 'Subject', 'Subject'), ('RequestListView', 3, 'Requester', 'Requester'),
    ('RequestListView', 4, 'Status', 'Status'), ('RequestListView', 5, 'AccountName', 'Account'), ('RequestListView', 6, 'CONTRACTNAME', 'Contract'),
    ('MSPUserListView', 1, 'Name', 'Name'), ('MSPUserListView', 2, 'Email', 'E-mail'), ('MSPUserListView', 3, 'AccountName', 'Account');
INSERT INTO JobSheet (JOBSHEETID, JOBSHEETNAME, DESCRIPTION, ISDEFAULT) VALUES (4000, 'Job Sheet',
    '<h2>Job Sheet of request ${RequestId}</h2><table><tr><td>Subject</td><td>${Subject}</td></tr><tr><td>Account</td><td>${Account}</td></tr>'
    || '<tr><td>Site</td><td>${Site}</td></tr><tr><td>Requester</td><td>${Requester}</td></tr><tr><td>Technician</td><td>${Technician}</td></tr>'
    || '<tr><td>Status</td><td>${Status}</td></tr><tr><td>Created</td><td>${CreatedTime}</td></tr><tr><td>Description</td><td>${Description}</td></tr></table>'
    || '<p>Work done: ____________________</p><p>Customer signature: ____________________</p>', TRUE);
INSERT INTO JobSheetTemplate (JOBSHEETTEMPLATEID, JOBSHEETID, VARIABLENAME, DISPLAYNAME, TABLENAME, COLUMNNAME, ISDATECOLUMN) VALUES
    (4000, 4000, 'RequestId', 'Request ID', 'WorkOrder', 'WORKORDERID', FALSE), (4001, 4000, 'Subject', 'Subject', 'WorkOrder', 'TITLE', FALSE),
    (4002, 4000, 'Account', 'Account', 'AccountDefinition', 'ORG_NAME', FALSE), (4003, 4000, 'Site', 'Site', 'Site', 'NAME', FALSE),
    (4004, 4000, 'Requester', 'Requester', 'Requester', 'FIRST_NAME', FALSE), (4005, 4000, 'Technician', 'Technician', 'Technician', 'FIRST_NAME', FALSE),
    (4006, 4000, 'Status', 'Status', 'StatusDefinition', 'STATUSNAME', FALSE), (4007, 4000, 'CreatedTime', 'Created', 'WorkOrder', 'CREATEDTIME', TRUE),
    (4008, 4000, 'Description', 'Description', 'WorkOrder', 'DESCRIPTION', FALSE);
