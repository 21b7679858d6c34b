-- Next id to hand out for each table; DBManagerSMS.getNextSequenceId reserves them in blocks.
create table if not exists vbSequencer (
	table_name varchar(64) not null primary key,
	next_id bigint not null
);
