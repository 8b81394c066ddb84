DELETE FROM scheduler_variables WHERE name = 'db_version';
INSERT INTO scheduler_variables (name, wert, textwert) VALUES ('db_version', 1, '1.0.0');
