-- The least data a new installation needs, loaded with the schema.

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'administrator');
INSERT INTO AaaLogin (USER_ID, NAME) VALUES (1, 'administrator');
INSERT INTO SDUser (USERID) VALUES (1);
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
ALTER TABLE AaaUser ALTER COLUMN USER_ID RESTART WITH 100;
ALTER TABLE SDOrganization ALTER COLUMN ORG_ID RESTART WITH 100;
