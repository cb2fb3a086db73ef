-- Seed data: users and groups, a section with its team, a template, the page tree from the root
-- page 0, a newsletter topic, file types and the node that page uploads hang from.

INSERT INTO app_group (group_id, group_name) VALUES (1, 'SUPERUSER'), (2, 'NEWSLETTER_ADMIN');

INSERT INTO app_user (user_id, username, password, email) VALUES
    (1, 'admin', 'admin', 'admin@example.com'),
    (2, 'editor', 'editor', 'editor@example.com'),
    (3, 'user', 'user', 'user@example.com');

INSERT INTO user_group_xref (user_id, group_id) VALUES (1, 1), (1, 2);

INSERT INTO nav_section (section_id, section_name) VALUES (1, 'Main');
INSERT INTO nav_section_team (section_id, user_id) VALUES (1, 2);

INSERT INTO nav_template (template_id, template_name, template_path, sort_order, icon_path)
    VALUES (1, 'Standard', '/template.jsp', 1, '/icons/template.jpg');

INSERT INTO nav_page (page_id, parent_page_id, section_id, name, link, sort_order, login_reqd_tf, date_created, content, content_date) VALUES
    (0, NULL, 1, 'Home', '/page/0', 0, 'F', now(), '<p>Welcome to the home page.</p>', now()),
    (1, 0, 1, 'About', '/page/1', 1, 'F', now(), '<p>About our <b>company</b> and its history.</p>', now()),
    (2, 0, 1, 'Members', '/page/2', 2, 'T', now(), '<p>Members only: the company handbook.</p>', now());

INSERT INTO vanity_url (vanity_url_id, vanity_url, page_id) VALUES (1, '/about', 1);

INSERT INTO newsletter_topic (topic_id, topic_name, sort_order) VALUES (1, 'News', 1);

INSERT INTO file_type (file_type_id, name, extension, description, sort_order, image_tf) VALUES
    (1, 'JPEG', 'jpg', 'JPEG image', 1, 'T'),
    (2, 'PNG', 'png', 'PNG image', 2, 'T'),
    (3, 'GIF', 'gif', 'GIF image', 3, 'T'),
    (4, 'TIFF', 'tif', 'TIFF image', 4, 'T'),
    (5, 'PDF', 'pdf', 'PDF document', 5, 'F'),
    (6, 'PSD', 'psd', 'Photoshop image', 6, 'T');

INSERT INTO node (node_id, name, class_name, created_by, created_date)
    VALUES (1, 'Page uploads', 'com.garlemex.servlets.model.ParentNode', 1, now());
INSERT INTO parent_node (node_id) VALUES (1);

-- Each key sequence starts past its seeded rows.
SELECT setval('app_group_seq', 2);
SELECT setval('app_user_seq', 3);
SELECT setval('nav_section_seq', 1);
SELECT setval('nav_template_seq', 1);
SELECT setval('nav_page_seq', 2);
SELECT setval('vanity_url_seq', 1);
SELECT setval('newsletter_topic_seq', 1);
SELECT setval('file_type_seq', 6);
SELECT setval('node_seq', 1);
