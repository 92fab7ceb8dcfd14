-- Users and groups of the sample realm "corp" (config/jaas.config), for psql:
--   psql -v user=alice -v password=secret -v group=staff -f config/corp.sql
-- The password column holds the SHA-256 digest of the UTF-8 password.
set client_min_messages = warning;
create table if not exists corp_users (username varchar(64) primary key, password bytea);
create table if not exists corp_groups (username varchar(64), groupname varchar(64));
delete from corp_users where username = :'user';
delete from corp_groups where username = :'user';
insert into corp_users values (:'user', sha256(convert_to(:'password', 'UTF8')));
insert into corp_groups values (:'user', :'group');
