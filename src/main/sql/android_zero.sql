-- Schema of kamanacademy.db (version 90), built from the SQL and cursor reads in the app sources.
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE books (
    id INTEGER PRIMARY KEY,
    title TEXT,
    category INTEGER DEFAULT 0,
    year INTEGER DEFAULT 0,
    field INTEGER DEFAULT 0,
    color TEXT,
    zorder INTEGER DEFAULT 0,
    gender INTEGER DEFAULT 0,
    publish_status INTEGER DEFAULT 0,
    flags INTEGER DEFAULT 0,
    bundle_id INTEGER DEFAULT 0,
    bundle_title TEXT,
    bundle_tire TEXT,
    bundle_owner TEXT,
    is_owned INTEGER DEFAULT 0,
    updated_at TEXT,
    visit_status INTEGER DEFAULT 0,
    studymap_at TEXT,
    badge INTEGER DEFAULT 0
);

CREATE TABLE hierarchy (
    id INTEGER PRIMARY KEY,
    book_id INTEGER DEFAULT 0,
    parent_id INTEGER DEFAULT 0,
    title TEXT,
    zorder INTEGER DEFAULT 0,
    is_leaf INTEGER DEFAULT 0,
    bundle_id INTEGER DEFAULT 0,
    bundle_title TEXT,
    bundle_tire TEXT,
    bundle_owner TEXT,
    is_owned INTEGER DEFAULT 0,
    publish_status INTEGER DEFAULT 0,
    flags INTEGER DEFAULT 0,
    updated_at TEXT,
    visit_status INTEGER DEFAULT 0,
    badge INTEGER DEFAULT 0
);
CREATE INDEX hierarchy_book ON hierarchy(book_id);
CREATE INDEX hierarchy_parent ON hierarchy(parent_id);

CREATE TABLE hierarchy_path (
    parent INTEGER NOT NULL,
    child INTEGER NOT NULL,
    depth INTEGER DEFAULT 0,
    UNIQUE (parent, child)
);
CREATE INDEX hierarchy_path_child ON hierarchy_path(child);

CREATE TABLE studymap (
    id INTEGER PRIMARY KEY,
    hierarchy_id INTEGER DEFAULT 0,
    type INTEGER DEFAULT 0,
    title TEXT,
    abstract TEXT,
    free_view INTEGER DEFAULT 0,
    zorder INTEGER DEFAULT 0,
    publish_status INTEGER DEFAULT 0,
    book_id INTEGER DEFAULT 0,
    localpath TEXT,
    visit_status INTEGER DEFAULT 0,
    visit_percent INTEGER DEFAULT 0,
    flags INTEGER DEFAULT 0,
    visit_flags INTEGER DEFAULT 0
);
CREATE INDEX studymap_hierarchy ON studymap(hierarchy_id);
CREATE INDEX studymap_book ON studymap(book_id);

CREATE TABLE studymap_offline (
    studymap_id INTEGER PRIMARY KEY,
    offset INTEGER DEFAULT 0,
    filesize INTEGER DEFAULT 0,
    filename TEXT,
    offline_serial TEXT,
    offline_storage TEXT
);

CREATE TABLE downloads (
    studymap_id INTEGER UNIQUE ON CONFLICT REPLACE,
    studymap_type INTEGER DEFAULT 0,
    title TEXT,
    quality TEXT,
    status INTEGER DEFAULT 0,
    etag TEXT,
    resume_path TEXT,
    file_path TEXT
);

CREATE TABLE medias (
    media_key TEXT,
    media_filename TEXT,
    media_type INTEGER DEFAULT 0
);

CREATE TABLE exams (
    id INTEGER PRIMARY KEY,
    studymap_id INTEGER DEFAULT 0,
    type INTEGER DEFAULT 0,
    duration INTEGER DEFAULT 0,
    view_counter INTEGER DEFAULT 0,
    title TEXT,
    updated_at TEXT,
    options INTEGER DEFAULT 0
);

CREATE TABLE exam_questions (
    id INTEGER NOT NULL,
    exam_id INTEGER NOT NULL,
    zorder INTEGER DEFAULT 0,
    answer INTEGER DEFAULT 0,
    category INTEGER DEFAULT 0,
    q_filename TEXT,
    t_filename TEXT,
    a_filename TEXT,
    t_movie INTEGER DEFAULT 0,
    t_movie_time INTEGER DEFAULT 0,
    t_wp INTEGER DEFAULT 0,
    t_wp_page INTEGER DEFAULT 0,
    last_answer INTEGER DEFAULT 0,
    badge INTEGER DEFAULT 0,
    UNIQUE (id, exam_id) ON CONFLICT REPLACE
);

CREATE TABLE news (
    id INTEGER PRIMARY KEY,
    title TEXT,
    view_field INTEGER DEFAULT 0,
    view_year INTEGER DEFAULT 0,
    view_gender INTEGER DEFAULT 0,
    view_exams INTEGER DEFAULT 0,
    created_at TEXT,
    visit_status INTEGER DEFAULT 0
);

CREATE TABLE conversations (
    id INTEGER PRIMARY KEY,
    sender_id INTEGER DEFAULT 0,
    receiver_id INTEGER DEFAULT 0,
    sender_device_uid TEXT,
    receiver_device_uid TEXT,
    sender_name TEXT,
    receiver_name TEXT,
    message TEXT,
    flags INTEGER DEFAULT 0,
    created_at TEXT,
    reply_id INTEGER DEFAULT 0,
    sender_device_key INTEGER DEFAULT 0,
    receiver_device_key INTEGER DEFAULT 0
);

CREATE TABLE teachers (
    id INTEGER PRIMARY KEY,
    firstname TEXT,
    lastname TEXT,
    brief_desc TEXT,
    global_msg TEXT,
    view_field INTEGER DEFAULT 0,
    view_year INTEGER DEFAULT 0,
    badge INTEGER DEFAULT 0,
    zorder INTEGER DEFAULT 0,
    likes INTEGER DEFAULT 0,
    followers INTEGER DEFAULT 0,
    liked INTEGER DEFAULT 0,
    followed INTEGER DEFAULT 0,
    avatar TEXT
);

CREATE TABLE usage_events (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    event_type INTEGER DEFAULT 0,
    event_value INTEGER DEFAULT 0,
    event_string TEXT,
    event_flags INTEGER DEFAULT 0,
    description TEXT,
    created_at TEXT DEFAULT CURRENT_TIMESTAMP,
    updated_at TEXT DEFAULT CURRENT_TIMESTAMP
);

-- Bookmark views (EducationManager.loadBookmarks). A hierarchy's book is its own book_id, else the
-- book_id of an ancestor from the closure table.
CREATE VIEW hierarchy_with_color AS
SELECT h.*, b.id AS my_book_id, b.color AS color, b.title AS book_title
FROM hierarchy AS h
LEFT JOIN books AS b ON b.id = (CASE WHEN h.book_id > 0 THEN h.book_id ELSE
    (SELECT r.book_id FROM hierarchy_path AS hp JOIN hierarchy AS r ON r.id = hp.parent
     WHERE hp.child = h.id AND r.book_id > 0 ORDER BY hp.depth DESC LIMIT 1) END);

CREATE VIEW studymap_with_color AS
SELECT sm.*, d.status AS download_status, h.is_owned AS is_owned,
    b.id AS my_book_id, sm.hierarchy_id AS my_topic_id, h.title AS my_topic_title,
    b.color AS color, b.title AS book_title
FROM studymap AS sm
LEFT JOIN downloads AS d ON d.studymap_id = sm.id
LEFT JOIN hierarchy_with_color AS h ON h.id = sm.hierarchy_id
LEFT JOIN books AS b ON b.id = (CASE WHEN sm.book_id > 0 THEN sm.book_id ELSE h.my_book_id END);

CREATE VIEW exam_questions_with_meta AS
SELECT q.*, e.type AS my_exam_type, e.duration AS my_exam_duration, e.title AS exam_title,
    e.studymap_id AS study_id, sm.title AS study_title, sm.abstract AS study_abstract,
    sm.localpath AS study_localpath, sm.my_book_id AS my_book_id, sm.book_title AS my_book_title,
    sm.color AS book_color, sm.my_topic_id AS my_topic_id, sm.my_topic_title AS my_topic_title
FROM exam_questions AS q
LEFT JOIN exams AS e ON e.id = q.exam_id
LEFT JOIN studymap_with_color AS sm ON sm.id = e.studymap_id;

PRAGMA user_version = 90;
