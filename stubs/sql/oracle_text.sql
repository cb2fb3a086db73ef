-- Stand-in for Oracle Text, which PostgreSQL does not have: CONTAINS, SCORE and strip_long_html,
-- as the page search's SQL calls them.
--   contains(text, query, label) counts the comma separated terms of query ('$word%, $word%')
--     found in the text with its HTML tags stripped, without regard to case: '$' (stem) is read
--     as the start of a word and '%' as any further word characters.
--   score(label) cannot be computed in PostgreSQL, since a function cannot see the CONTAINS call
--     of the same row that the label names: it always answers 1, so ORDER BY SCORE(..) keeps no
--     relevance order.
--   strip_long_html(text) removes HTML tags.

CREATE OR REPLACE FUNCTION strip_long_html(doc TEXT) RETURNS TEXT AS $$
    SELECT regexp_replace(doc, '<[^>]*>', ' ', 'g')
$$ LANGUAGE SQL IMMUTABLE;

CREATE OR REPLACE FUNCTION contains(doc TEXT, query TEXT, label INTEGER) RETURNS INTEGER AS $$
    SELECT count(*)::INTEGER
    FROM regexp_split_to_table(query, ',') AS term
    WHERE strip_long_html(doc) ~* ('\m' || replace(
        regexp_replace(regexp_replace(trim(term), '^\$', ''), '([.^$*+?()\[\]{}|\\])', '\\\1', 'g'),
        '%', '\w*'))
$$ LANGUAGE SQL IMMUTABLE;

CREATE OR REPLACE FUNCTION score(label INTEGER) RETURNS INTEGER AS $$
    SELECT 1
$$ LANGUAGE SQL IMMUTABLE;
