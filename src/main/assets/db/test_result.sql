-- Test results. Filled by SpeedTestDBContract.ResultTable.formatTemplate.
CREATE TABLE %1$s (
%2$s INTEGER PRIMARY KEY AUTOINCREMENT,
%3$s INTEGER,
%4$s INTEGER,
%5$s INTEGER,
%6$s REAL,
%7$s REAL,
%8$s REAL,
%9$s INTEGER,
%10$s TEXT,
%11$s TEXT,
%12$s TEXT,
%13$s REAL,
%14$s INTEGER,
%15$s TEXT
)
