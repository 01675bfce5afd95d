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
-- Contracts, billing and SLA: SLA by service plan is on; the list views of contracts, SLAs, bill rules and billing
-- contracts; the daily contract notification schedule.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MSPSettings', 'SLA_BY_SERVICEPLAN', 'true');
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLER, TRANSFORMER) VALUES ('AccountContractList',
    'com.adventnet.mspdesk.billing.action.AccountContractListViewController', 'com.adventnet.mspdesk.billing.action.AccountContractListViewController');
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLER) VALUES
    ('ContractList', 'com.adventnet.servicedesk.contract.action.MSPContractListViewController'),
    ('SLAList', 'com.adventnet.servicedesk.setup.action.MSPSLADefListViewController'),
    ('BillRuleList', 'com.adventnet.servicedesk.setup.action.BillRuleListViewController');
INSERT INTO ACColumnConfiguration (VIEWNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME) VALUES
    ('ContractList', 1, 'CONTRACTID', 'Id'), ('ContractList', 2, 'CONTRACTNAME', 'Contract Name'), ('ContractList', 3, 'AccountName', 'Account'),
    ('SLAList', 1, 'SLAID', 'Id'), ('SLAList', 2, 'SLANAME', 'SLA Name'), ('SLAList', 3, 'SERVICEPLANNAME', 'Service Plan'),
    ('BillRuleList', 1, 'BILLRULEID', 'Id'), ('BillRuleList', 2, 'BILLRULENAME', 'Bill Rule'), ('BillRuleList', 3, 'DESCRIPTION', 'Description'),
    ('AccountContractList', 1, 'CONTRACTNAME', 'Contract Name'), ('AccountContractList', 2, 'SERVICEPLANNAME', 'Service Plan'),
    ('AccountContractList', 3, 'BILLRULENAME', 'Bill Rule'), ('AccountContractList', 4, 'FROMDATE', 'From'),
    ('AccountContractList', 5, 'TODATE', 'To'), ('AccountContractList', 6, 'STATUS', 'Status');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (6001, 'AccountContractNotification');
INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS) VALUES (6001, 3);
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD) VALUES (6001, 86400);
-- CMDB and users: account CIs are edited on the admin account form; workstations are assets with
-- a view of their own; every built-in type has a name and a description.
UPDATE CIType SET OTHERMAPTO = 'Account' WHERE TYPEID = 1;
UPDATE CIType SET MAPTO = 'Resources', VIEWNAME = 'Workstation_List' WHERE TYPEID = 6;
INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE, COLUMNNAME, DATATYPE) VALUES (5000, 'Name', 'CINAME', 'String'),
    (5001, 'Description', 'DESCRIPTION', 'String');
INSERT INTO CITypeAttribute (TYPEID, ATTRIBUTEID) SELECT TYPEID, ATTRIBUTEID FROM CIType, Attributes
    WHERE TYPEID <= 6 AND ATTRIBUTEID IN (5000, 5001);

-- Knowledge base and problem/change: topic groups are on; the role to change solutions (the
-- administrator holds it) and the roles that narrow a technician's view to his accounts.
MERGE INTO AaaRole (NAME) KEY (NAME) VALUES ('ModifySolutions'), ('ViewScopedReq'), ('ViewQueueReq'), ('ViewAssociatedAccountData'),
    ('ViewAssociatedSiteData');
MERGE INTO AaaUserRole (USER_ID, ROLE_ID) KEY (USER_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME = 'ModifySolutions';
MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES ('SOLUTION', 'TOPICGROUP', 'true'),
    ('MSPSettings', 'SHOW_MSP_PROBLEMS', 'false');
MERGE INTO ChangeConfigurations (PARAMETER, PARAMVALUE) KEY (PARAMETER) VALUES ('DEFAULT_CAB', 'false');
-- Topics and solutions; the Default group holds every topic for both accounts, whose super groups see every solution.
INSERT INTO SolutionTopic (TOPICID, TOPICNAME) VALUES (8000, 'General'), (8001, 'Hardware'), (8002, 'Network');
INSERT INTO Solution (SOLUTIONID, TITLE, CONTENTS, TOPICID) VALUES
    (8000, 'Reset a forgotten password', 'Use the link Forgot password on the sign-in page and follow the mail you receive.', 8000),
    (8001, 'Replace the printer toner', 'Open the front cover, pull the old cartridge out and push the new one in until it clicks.', 8001),
    (8002, 'Connect to the VPN', 'Start the VPN client, choose the office gateway and sign in with your network account.', 8002);
INSERT INTO KB_TopicGroup (TOPICGROUPID, GROUPNAME, DESCRIPTION, ALLACCOUNTS, HELPDESKID) VALUES
    (8000, 'Default group', 'The topics of the accounts that have no topic group of their own.', TRUE, 1);
INSERT INTO TopicGroupMapping (TOPICGROUPID, TOPICID) VALUES (8000, 8000), (8000, 8001), (8000, 8002);
INSERT INTO TopicGroupAccountMapping (TOPICGROUPID, ACCOUNTID) VALUES (8000, 1), (8000, 2);
INSERT INTO UserGroup (USERGROUPID, GROUPNAME, ACCOUNTID, ISSUPERGROUP) VALUES (8000, 'MSP Organization', 1, TRUE),
    (8001, 'Sample Account', 2, TRUE);
INSERT INTO SolutionUGMapping (SOLUTIONID, USERGROUPID) SELECT SOLUTIONID, USERGROUPID FROM Solution, UserGroup
    WHERE SOLUTIONID BETWEEN 8000 AND 8002 AND USERGROUPID IN (8000, 8001);
ALTER TABLE SolutionTopic ALTER COLUMN TOPICID RESTART WITH 100000;
ALTER TABLE Solution ALTER COLUMN SOLUTIONID RESTART WITH 100000;
ALTER TABLE KB_TopicGroup ALTER COLUMN TOPICGROUPID RESTART WITH 100000;
ALTER TABLE UserGroup ALTER COLUMN USERGROUPID RESTART WITH 100000;
-- Account administration: the notification templates (the requester notifications as default
-- copies for the accounts, the sales-rep and account-contract ones for all), a reply template and
-- a knowledge-base topic group.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) SELECT T, 'Request ##$RequestId## : $Subject',
    '<h1>Help desk</h1><p>Notification ' || T || ' of request $RequestId.</p>' FROM (VALUES ('RequesterLogin_E-Mail'),
    ('RequesterAck_E-Mail'), ('RequesterAck_Thread_E-Mail'), ('RequesterUpdate_E-Mail'), ('RequestResolved_E-Mail'),
    ('RequesterInfo_E-Mail'), ('EmailCCUsers_NewRequest_E-Mail'), ('EmailCCUsers_ReqResolved_E-Mail'),
    ('EmailCCUsers_ReqClosed_E-Mail'), ('EmailCCUsers_ReqReply_E-Mail'), ('RequestAssignReqrNotify_E-Mail'),
    ('Auto_IM_RequestWaiting_Editor'), ('Auto_IM_RequestWaiting_Requester'), ('Auto_IM_RequestUpdated_Requester'),
    ('Auto_IM_RequestWaiting_Requester_EditorModified'), ('Auto_IM_RequestWaiting_EditorCancelled'),
    ('Auto_IM_RequestWaiting_EditorModified'), ('Notify_Req_On_Tech_Thread_E-Mail'), ('Share_User_E-Mail'),
    ('NotifyReqOnRequestApproveOrReject'), ('ReqOnCancelled_E-Mail'), ('ReqOnRequestingCancel_E-Mail'),
    ('ReqOnRevertCancel_E-Mail'), ('ServiceSLAUpdate_Requester_E-Mail')) V(T);
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID) SELECT NOTIFICATIONCONTENTID FROM NotificationContent;
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) SELECT T, 'Request ##$RequestId## : $Subject',
    '<h1>Help desk</h1><p>Notification ' || T || '.</p>' FROM (VALUES ('SalesRepAck_E-Mail'), ('SalesRepUpdate_E-Mail'),
    ('SalesRepInfo_E-Mail'), ('SalesRepAck_Thread_E-Mail')) V(T);
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
    ('Acc_Cont_Pre_Notify', 'Contract $ContractName expires on $ExpiryDate', '<p>The contract $ContractName of $AccountName expires soon.</p>'),
    ('Acc_Cont_Post_Notify', 'Contract $ContractName has expired', '<p>The contract $ContractName of $AccountName has expired.</p>'),
    ('Usage_Limit_Notify', 'Contract $ContractName reached its usage limit',
    '<p>$AccountName has used $UsedHours of the $AllowedHours hours of $ContractName.</p>');
INSERT INTO ReplyTemplate (TEMPLATENAME, CONTENT) VALUES ('Acknowledgement', 'Dear $RequesterName, we are working on request $RequestId.');
INSERT INTO Solution (TITLE, TOPICID) VALUES ('Reset a password', 8000);
INSERT INTO KB_TopicGroup (GROUPNAME, DESCRIPTION) VALUES ('Common topics', 'Topics every account sees');
INSERT INTO TopicGroupMapping (TOPICGROUPID, TOPICID) SELECT TOPICGROUPID, 8000 FROM KB_TopicGroup WHERE GROUPNAME = 'Common topics';

-- Admin setup: a second account with a site, department and requester, queues, categories, a change template,
-- account fields, roles, org roles, the Active Directory module, the requester list view and the
-- user-site schedule.
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (7000, 'Northwind Traders'), (7001, 'Northwind HQ');
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7000, 'Northwind Traders');
INSERT INTO CI (CIID, CINAME, CITYPEID, SITEID) VALUES (7000, 'Northwind Traders', 1, NULL);
INSERT INTO PortalAccounts (ACCOUNTID, CIID) VALUES (7000, 7000);
INSERT INTO SiteDefinition (SITEID) VALUES (7001);
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (7000, 7001);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (7000, 'Warehouse', 7001);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (7000, 'Nora Northwind');
INSERT INTO AaaLogin (USER_ID, NAME) VALUES (7000, 'nora');
INSERT INTO SDUser (USERID, USERTYPE, EMAILID, CIID) VALUES (7000, 'Requester', 'nora@northwind.example', NULL);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (7000, 7000);
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (7000, 7000);
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (7000, 'Northwind Desk', 7001), (7001, 'Sample Desk', 3),
    (7002, 'Network Team', NULL);
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (7000, 'Hardware'), (7001, 'Payroll'), (7002, 'Shipping');
INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (7001, 2), (7002, 7000);
INSERT INTO SubCategoryDefinition (SUBCATEGORYID, NAME, CATEGORYID) VALUES (7000, 'Printer', 7000), (7001, 'Salary slip', 7001),
    (7002, 'Courier', 7002);
INSERT INTO ItemDefinition (ITEMID, NAME, SUBCATEGORYID) VALUES (7000, 'Toner', 7000), (7001, 'Tax form', 7001), (7002, 'Parcel', 7002);
INSERT INTO ChangeTemplate (TEMPLATEID, NAME) VALUES (7000, 'Server patching');
INSERT INTO ChangeTemplateAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (7000, 7000);
INSERT INTO AccountAdditionalFields (COLUMNNAME, LABEL, FIELDTYPE) VALUES ('UDF_CHAR1', 'Service Tier', 'Pick List'),
    ('UDF_LONG1', 'Seats', 'Numeric Field');
INSERT INTO AccountFieldPickList (COLUMNNAME, OPTIONVALUE, ORDERINDEX) VALUES ('UDF_CHAR1', '-', 0), ('UDF_CHAR1', 'Gold', 1),
    ('UDF_CHAR1', 'Silver', 2);
MERGE INTO AaaRole (NAME) KEY (NAME) VALUES ('ViewAssociatedAccountData'), ('Resources not in any site');
MERGE INTO AaaUserRole (USER_ID, ROLE_ID) KEY (USER_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME = 'Resources not in any site';
MERGE INTO AaaImpliedRole (ROLE_ID, IMPLIED_ROLE_ID) KEY (ROLE_ID, IMPLIED_ROLE_ID) SELECT r.ROLE_ID, i.ROLE_ID FROM AaaRole r, AaaRole i
    WHERE r.NAME = 'SDAccountAdmin' AND i.NAME = 'ViewAssociatedAccountData';
INSERT INTO RegionDefinition (REGIONID, REGIONNAME) VALUES (7000, 'North');
INSERT INTO OrgRoles (ORGROLEID, NAME, ENTITY) VALUES (7000, 'Account Managers', 'ORG'), (7001, 'Point Of Contact', 'ORG'),
    (7002, 'Site Manager', 'SITE'), (7003, 'Department Head', 'DEPARTMENT'), (7004, 'Regional Manager', 'REGION');
MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES ('Modules', 'ActiveDirectory', 'true');
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLER) VALUES ('RequesterListView', 'com.adventnet.mspdesk.setup.action.MSPRequesterListViewController');
INSERT INTO ACColumnConfiguration (VIEWNAME, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME) VALUES ('RequesterListView', 1, 'FIRST_NAME', 'Name'),
    ('RequesterListView', 2, 'EMAILID', 'E-mail'), ('RequesterListView', 3, 'USERTYPE', 'User Type'), ('RequesterListView', 4, 'DEPTNAME', 'Department');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (7000, 'UpdateUserSiteSchedule');
INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS) VALUES (7000, 3);
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD) VALUES (7000, 86400);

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
-- The worklogs' additional fields: a text field and a pick list with its default.
INSERT INTO UDFDefinition (TABLENAME, COLUMNNAME, DISPLAYNAME, FIELDTYPE, DEFAULTVALUE, PICKLISTVALUES) VALUES
    ('WorkLog_Fields', 'UDF_CHAR1', 'Work Location', 'Single Line', NULL, NULL),
    ('WorkLog_Fields', 'UDF_CHAR2', 'Work Type', 'Pick List', 'Support', 'Support, Maintenance, Installation');

-- Integrations: the Zoom and Zoho Assist settings rows, unset; the Zoom invitation mail.
MERGE INTO ZoomIntegration (PARAMETER, PARAMVALUE) KEY (PARAMETER) VALUES ('client_id', ''), ('client_secret', ''), ('signin_email', ''),
    ('redirect_uri', ''), ('access_token', ''), ('refresh_token', ''), ('expires_at', '0'), ('invitation_subject', 'Invitation to a Zoom meeting'),
    ('invitation_description', '<p>$$sender$$ invites you to the Zoom meeting "$$topic$$".</p><p>Join: <a href="$$join_url$$">$$join_url$$</a><br>'
    || 'Meeting ID: $$meeting_id$$<br>Password: $$meeting_password$$</p><p>$$email_signature$$</p>');
MERGE INTO ZohoAssist (PARAMETER, PARAMVALUE) KEY (PARAMETER) VALUES ('client_id', ''), ('client_secret', ''), ('domain', ''),
    ('access_token', ''), ('refresh_token', ''), ('expires_at', '0'), ('redirect_uri', '');

-- Two service plans, a bill rule and the billing contracts of both accounts, dated from the day the database is created:
-- one in force, one ending within its notification period, one ended (the daily task expires it and mails its bill).
INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE) VALUES (6000, 'Fixed Monthly', 'Fixed Charge'),
    (6001, 'Hourly Support', 'Charge Per Hour');
INSERT INTO BillRule (BILLRULEID, BILLRULENAME, DESCRIPTION) VALUES (6000, 'Standard Rate', 'Worklogs at the rate of the service plan');
INSERT INTO AccountContract (CONTRACTID, CONTRACTNAME, ACCOUNTID, SERVICEPLANID, BILLRULEID, FROMDATE, TODATE, STATUS, ALLOWEDHOURS,
    NOTIFYTO, NOTIFYBEFOREDAYS, NOTIFYAFTERDAYS) SELECT ID, NAME, ACCOUNT, PLAN, 6000, MS + D1 * MSDAY, MS + D2 * MSDAY, 'Active',
    HOURS, MAILTO, 15, 1 FROM (VALUES (6000, 'Sample Support', 2, 6000, -30, 335, 40, 'billing@sample.example'),
    (6001, 'Sample Onsite', 2, 6001, -355, 10, 2, 'billing@sample.example'),
    (6002, 'Northwind Support', 7000, 6000, -365, -2, 40, 'billing@northwind.example')) V(ID, NAME, ACCOUNT, PLAN, D1, D2, HOURS, MAILTO),
    (VALUES (CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT), CAST(86400000 AS BIGINT))) T(MS, MSDAY);
