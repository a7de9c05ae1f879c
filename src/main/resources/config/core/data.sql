-- passwords are hex SHA-256: alice/alice123, bob/bob123, carol/carol123
INSERT INTO PE_USER VALUES ('alice', 'Alice', 'C001', '4e40e8ffe0ee32fa53e139147ed559229a5930f89c2204706fc174beb36210b3', 'customer');
INSERT INTO PE_USER VALUES ('bob', 'Bob', 'C002', '8d059c3640b97180dd2ee453e20d34ab0cb0f2eccbe87d01915a8e578a202b11', 'customer');
INSERT INTO PE_USER VALUES ('carol', 'Carol', 'C003', '6868b751d7c664a9492079bfb2858c86cc95f9480270413e334ed09fe94cf10d', 'auditor');
INSERT INTO PE_ACCOUNT VALUES ('6001', 'C001', 'Alice current', 1000.00);
INSERT INTO PE_ACCOUNT VALUES ('6002', 'C001', 'Alice savings', 50.00);
INSERT INTO PE_ACCOUNT VALUES ('6003', 'C002', 'Bob current', 500.00);
INSERT INTO PE_ROLE_TRS VALUES ('customer', 'accountList');
INSERT INTO PE_ROLE_TRS VALUES ('customer', 'transfer');
INSERT INTO PE_ROLE_TRS VALUES ('customer', 'imageTransfer');
INSERT INTO PE_ROLE_TRS VALUES ('customer', 'ruleTransfer');
-- the tag pages' menu (WEB-INF/tags-servlet.xml): each role its own page
INSERT INTO PE_ROLE_TRS VALUES ('customer', 'tagRules'), ('auditor', 'audit');
-- the report variants of accountList (config/report/report.xml)
INSERT INTO PE_ROLE_TRS VALUES ('customer', 'accountReport'), ('customer', 'accountReportMain'), ('customer', 'accountReportOgnl'),
  ('customer', 'accountReportOld'), ('customer', 'accountReportRaw'), ('customer', 'accountReportSend'), ('customer', 'accountReportMail');
