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
    ('Usage_Limit_Notify', 'Contract $ContractName reached its usage limit', '<p>$AccountName has used the hours of $ContractName.</p>');
INSERT INTO ReplyTemplate (TEMPLATENAME, CONTENT) VALUES ('Acknowledgement', 'Dear $RequesterName, we are working on request $RequestId.');
INSERT INTO TopicDefinition (TOPICNAME) VALUES ('General');
INSERT INTO Solution (TITLE, TOPICID) SELECT 'Reset a password', TOPICID FROM TopicDefinition WHERE TOPICNAME = 'General';
INSERT INTO KB_TopicGroup (GROUPNAME, DESCRIPTION) VALUES ('Common topics', 'Topics every account sees');
INSERT INTO TopicGroupMapping (TOPICGROUPID, TOPICID) SELECT G.TOPICGROUPID, T.TOPICID FROM KB_TopicGroup G, TopicDefinition T
    WHERE G.GROUPNAME = 'Common topics' AND T.TOPICNAME = 'General';
