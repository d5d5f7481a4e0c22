create table if not exists jobs (
  id serial primary key,
  nom text not null,
  description text,
  job_type text not null,
  planification text,
  parametres text,
  login text not null,
  managers text,
  jobnextid integer references jobs(id) on delete set null
);
create table if not exists jobs_execution (
  id serial primary key,
  execution_timestamp timestamp not null,
  job_id integer not null references jobs(id) on delete cascade,
  duration bigint,
  codestatut int
);
create table if not exists jobs_logs (
  id serial primary key,
  job_execution_id integer not null references jobs_execution(id) on delete cascade,
  date timestamp not null,
  status text not null,
  value text not null,
  station_code text
);
create table if not exists jobs_stations (
  job_id integer not null references jobs(id) on delete cascade,
  code text not null,
  data_type text not null,
  primary key (job_id, code, data_type)
);
create table if not exists qesout_journal (
  id serial primary key,
  job_execution_id integer not null references jobs_execution(id) on delete cascade,
  station_code text not null,
  date timestamp not null,
  status text not null,
  message text
);
