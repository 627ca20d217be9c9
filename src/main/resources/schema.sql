-- The files table of DatabaseClient (types 0 and 1): one row a file or directory.
CREATE SEQUENCE files_id_seq;

CREATE TABLE files (
    id      bigint PRIMARY KEY,
    name    varchar(255),
    tfsname varchar(255),
    path    varchar(4096) UNIQUE,
    parent  bigint,
    length  bigint,
    date    timestamp,
    file    boolean,
    token   varchar(64)
);
