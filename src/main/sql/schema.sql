-- Schema of the content site (PostgreSQL). Table and column names follow the SQL in the servlets.

CREATE TABLE app_user (
    user_id   INTEGER PRIMARY KEY,
    username  VARCHAR(64) NOT NULL UNIQUE,
    password  VARCHAR(64),
    email     VARCHAR(128)
);

CREATE TABLE app_group (
    group_id   INTEGER PRIMARY KEY,
    group_name VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE user_group_xref (
    user_id  INTEGER NOT NULL REFERENCES app_user,
    group_id INTEGER NOT NULL REFERENCES app_group
);

CREATE TABLE nav_section (
    section_id   INTEGER PRIMARY KEY,
    section_name VARCHAR(128)
);

CREATE TABLE nav_section_team (
    section_id INTEGER NOT NULL REFERENCES nav_section,
    user_id    INTEGER NOT NULL REFERENCES app_user
);

CREATE TABLE nav_template (
    template_id   INTEGER PRIMARY KEY,
    template_name VARCHAR(128),
    template_path VARCHAR(255),
    sort_order    INTEGER,
    icon_path     VARCHAR(255)
);

CREATE TABLE nav_page (
    page_id         INTEGER PRIMARY KEY,
    parent_page_id  INTEGER REFERENCES nav_page,
    section_id      INTEGER REFERENCES nav_section,
    template_id     INTEGER REFERENCES nav_template,
    name            VARCHAR(255),
    keywords        VARCHAR(255),
    link            VARCHAR(255),
    sort_order      INTEGER,
    login_reqd_tf   CHAR(1) DEFAULT 'F',
    display_tf      CHAR(1) DEFAULT 'T',
    display_home_tf CHAR(1) DEFAULT 'T',
    expire_date     TIMESTAMP,
    -- to the millisecond, as java.util.Date holds them, so that Castor's update check finds the row
    date_created    TIMESTAMP(3),
    content         TEXT,
    content_date    TIMESTAMP(3)
);

-- What the page search reads the text of the pages from.
CREATE VIEW nav_page_search_text AS SELECT page_id, content FROM nav_page;

CREATE TABLE vanity_url (
    vanity_url_id INTEGER PRIMARY KEY,
    vanity_url    VARCHAR(255) NOT NULL,
    page_id       INTEGER REFERENCES nav_page ON DELETE CASCADE
);

CREATE TABLE promo (
    promo_id   INTEGER PRIMARY KEY,
    name       VARCHAR(255),
    body       TEXT,
    sort_order INTEGER
);

CREATE TABLE promo_page_xref (
    promo_id INTEGER NOT NULL REFERENCES promo,
    page_id  INTEGER NOT NULL REFERENCES nav_page
);

CREATE TABLE file_type (
    file_type_id INTEGER PRIMARY KEY,
    name         VARCHAR(64),
    extension    VARCHAR(16),
    description  VARCHAR(255),
    sort_order   INTEGER,
    image_tf     CHAR(1) DEFAULT 'F'
);

CREATE TABLE node (
    node_id       INTEGER PRIMARY KEY,
    name          VARCHAR(255),
    class_name    VARCHAR(255),
    created_by    INTEGER REFERENCES app_user,
    created_date  TIMESTAMP,
    modified_by   INTEGER REFERENCES app_user,
    modified_date TIMESTAMP
);

CREATE TABLE node_node_xref (
    parent_id INTEGER NOT NULL REFERENCES node,
    child_id  INTEGER NOT NULL REFERENCES node
);

CREATE TABLE parent_node (
    node_id INTEGER PRIMARY KEY REFERENCES node
);

CREATE TABLE upload (
    node_id      INTEGER PRIMARY KEY REFERENCES node,
    file_type_id INTEGER REFERENCES file_type,
    link         VARCHAR(255),
    description  VARCHAR(1024),
    online_tf    CHAR(1) DEFAULT 'T',
    public_tf    CHAR(1) DEFAULT 'T',
    watermark_tf CHAR(1) DEFAULT 'T',
    file_date    TIMESTAMP,
    file_size    BIGINT
);

CREATE TABLE page_upload (
    node_id INTEGER PRIMARY KEY REFERENCES upload
);

CREATE TABLE newsletter_topic (
    topic_id   INTEGER PRIMARY KEY,
    topic_name VARCHAR(255),
    sort_order INTEGER
);

CREATE TABLE newsletter (
    newsletter_id INTEGER PRIMARY KEY,
    topic_id      INTEGER REFERENCES newsletter_topic,
    subject       VARCHAR(255),
    message       TEXT
);

CREATE TABLE signup (
    signup_id   INTEGER PRIMARY KEY,
    email       VARCHAR(255) NOT NULL,
    topic_id    INTEGER REFERENCES newsletter_topic,
    remove_hash VARCHAR(64)
);

-- Castor's SEQUENCE key generator takes the ids of new rows from <table>_seq.
CREATE SEQUENCE app_group_seq;
CREATE SEQUENCE app_user_seq;
CREATE SEQUENCE nav_section_seq;
CREATE SEQUENCE nav_template_seq;
CREATE SEQUENCE nav_page_seq;
CREATE SEQUENCE vanity_url_seq;
CREATE SEQUENCE promo_seq;
CREATE SEQUENCE file_type_seq;
CREATE SEQUENCE node_seq;
CREATE SEQUENCE newsletter_topic_seq;
CREATE SEQUENCE newsletter_seq;
CREATE SEQUENCE signup_seq;
