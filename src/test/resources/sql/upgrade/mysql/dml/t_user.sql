-- 测试：升级数据
insert into t_user(name_, code_) values ('admin', 'A0');
