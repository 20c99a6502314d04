/*
 * Reads and writes the batch-task tables for a scheduler through the inherited xsql helper:
 * `t_task_conf` holds each task's configuration, group and active flag, `t_task_dependent` holds
 * edges where `task_id` waits on `dependent_id`, `t_task` holds one run row per date with a
 * status, and `t_task_date` holds per-date, per-group counters. Task rows are inserted as runs are
 * created, and `listReadyTasks` then picks the pending ones whose prerequisites have succeeded.
 * `updateTaskStatus` and `updateTaskDateCnt` record each result, and the reset methods send rows
 * back to `PENDING`. Arguments are bound to the `$s{}`/`$d{}`/`$l{}` placeholders in the order
 * they appear in the SQL.
 */
package com.pelratra.frame.task.dao;

import com.pelratra.frame.dao.BaseDao;
import com.pelratra.frame.task.modal.Task;
import com.pelratra.frame.task.modal.TaskDate;
import com.pelratra.frame.task.modal.TaskDependent;
import com.pelratra.frame.task.modal.TaskStatusEnum;
import com.pelratra.gray.api.enumi.enums.ActiveStateEnum;
import com.pelratra.gray.api.util.DateUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BatchTaskDao extends BaseDao {

	/**
	 * 获取有效的任务配置信息
	 * 
	 * @param taskGroup
	 *            任务组
	 * @return
	 */
	public List<Task> listAllTaskConf(String taskGroup) throws Exception {
		// Only rows whose active column equals `ActiveStateEnum.ACTIVE` are returned, so
		// deactivated tasks drop out without being deleted.
		String sql = "select * from t_task_conf where task_group=$s{group} and active = $s{active}";
		return xsql.list(Task.class, sql, taskGroup, ActiveStateEnum.ACTIVE);
	}

	/**
	 * 获取所有有效的任务配置信息
	 * 
	 * @return
	 */
	public List<Task> listAllTaskConf() throws Exception {
		String sql = "select * from t_task_conf where active = $s{active}";
		return xsql.list(Task.class, sql, ActiveStateEnum.ACTIVE);
	}

	/**
	 * 获取所有任务流配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<TaskDependent> listAllTaskDependents() throws Exception {
		String sql = "select * from t_task_dependent";
		return xsql.list(TaskDependent.class, sql);
	}

	/**
	 * 登记任务组
	 * 
	 * @param taskList
	 * @return
	 * @throws Exception
	 */
	public int addTaskGroup(List<Task> taskList) throws Exception {
		// The `task_group` and `date` placeholders are filled from each `Task` in the list.
		// `insert ignore` makes MySQL skip a row that clashes with a unique key instead of failing
		// the batch.
		String sql = "insert ignore into t_task_group(task_group, date) values ($s{task_group}, $s{date})";
		return xsql.updateBatch(sql, taskList);
	}
	
	/**
	 * 获取全部组
	 * @return
	 * @throws Exception
	 */
	public Set<String> listTaskGroup() throws Exception {
		// There is no active filter here, so groups whose tasks are all inactive are still listed.
		String sql = "select distinct(task_group) as task_group from t_task_conf";
		List<Task> list = xsql.list(Task.class, sql);
		// An empty result gives `null`, not an empty set, so callers must check for `null` before
		// iterating.
		if(list!=null && !list.isEmpty()) {
			Set<String> taskGroupSet = new HashSet<>();
			for(Task t : list) {
				taskGroupSet.add(t.getTaskGroup());
			}
			return taskGroupSet;
		}
		return null;
	}

	/**
	 * 获取待执行的任务（所有前置任务已成功的任务）
	 * 
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public List<Task> listReadyTasks(String date, String taskGroup) throws Exception {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select c.*, t.* from t_task_conf c, t_task t ");
		// A pending run for the date and group is ready only if no prerequisite run on the same
		// date has a status other than `SUCCESS`. For example, if task 3 depends on 1 and 2, with
		// 1 `SUCCESS` and 2 `RUNNING`, task 3 is withheld until 2 succeeds. A prerequisite with no
		// `t_task` row for that date does not block, and prerequisite rows are not filtered by
		// group.
		sqlBuilder.append("where t.date = $s{date} and t.task_group=$s{task_group} and c.task_id = t.task_id and t.status = $s{pending} and not exists (");
		sqlBuilder.append("  select * from t_task_dependent d, t_task t2");
		sqlBuilder.append("  where t.task_id = d.task_id and t2.task_id = d.dependent_id and t2.date = $s{date} and t2.status != $s{success})");
		// `date` is passed twice because the SQL has two date placeholders and binding follows
		// their order.
		return xsql.list(Task.class, sqlBuilder.toString(), date, taskGroup, TaskStatusEnum.PENDING, date, TaskStatusEnum.SUCCESS);
	}

	/**
	 * 添加任务
	 * 
	 * @param task
	 * @throws Exception
	 */
	public void addTask(Task task) throws Exception {
		// Only the listed columns are written, so `message`, `params` and `end_time` start empty.
		xsql.helper().insert(task, "t_task", "date, task_group, task_id, status, start_time", null);
	}

	/**
	 * 添加分组日志
	 * 
	 * @param td
	 * @throws Exception
	 */
	public void addTaskDate(TaskDate td) throws Exception {
		xsql.helper().insert(td, "t_task_date", null, null);
	}

	/**
	 * 重置未完成任务的状态
	 * 
	 * @param date
	 * @throws Exception
	 */
	public void resetUnfinishedTaskStatus(String date, String taskGroup) throws Exception {
		// Only `RUNNING` rows go back to `PENDING`; `FAILED` and other statuses are kept.
		String sql = "update t_task set status = $s{pending} where date = $s{date} and task_group=$s{task_group} and status = $s{running}";
		xsql.update(sql, TaskStatusEnum.PENDING, date, taskGroup, TaskStatusEnum.RUNNING);
	}

	/**
	 * 重置未成功任务的状态
	 * 
	 * @param date
	 * @throws Exception
	 */
	public void resetUnsuccessfulTaskStatus(String date, String taskGroup) throws Exception {
		// Every status except `SUCCESS` becomes `PENDING`, including `FAILED`, `STOPPED` and
		// `PAUSED`, so the whole group can be rerun for the date.
		String sql = "update t_task set status = $s{pending} where date = $s{date} and task_group=$s{task_group} and status <> $s{success}";
		xsql.update(sql, TaskStatusEnum.PENDING, date, taskGroup, TaskStatusEnum.SUCCESS);
	}

	/**
	 * 判断所有任务是否成功
	 * 
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public boolean isAllTaskSuccess(String date, String taskGroup) throws Exception {
		String sql = "select count(*) as count from t_task where date = $s{date} and task_group=$s{task_group} and status != $s{success}";
		// The count comes back mapped onto `Task.count`. A `null` row is treated as zero
		// unsuccessful tasks, so the method returns true.
		Task task = xsql.query(Task.class, sql, date, taskGroup, TaskStatusEnum.SUCCESS);
		return task == null ? true : task.getCount() == 0;
	}

	/**
	 * 更新任务状态
	 * 
	 * @param task
	 * @throws Exception
	 */
	public void updateTaskStatus(Task task) throws Exception {
		// The end time is stamped with the current time on every status change. Rows are matched
		// by date and `task_id` only, not by group.
		String sql = "update t_task set status = $s{status}, message = $s{message}, end_time=$s{end_time} where date = $s{date} and task_id = $d{task_id}";
		xsql.update(sql, task.getStatus(), task.getMessage(), DateUtils.getNowTime(), task.getDate(), task.getTaskId());
	}

	/**
	 * 更新任务分组的执行结果数量
	 * 
	 * @param date
	 * @param status
	 * @throws Exception
	 */
	public void updateTaskDateCnt(String date, String task_group, TaskStatusEnum status) throws Exception {
		String sql = "update t_task_date set success_cnt=success_cnt+$l{success}, failed_cnt=failed_cnt+$l{failed} where date=$s{date} and task_group=$s{group}";
		// Each call adds 1 to at most one counter: `SUCCESS` gives (1, 0), `FAILED` gives (0, 1),
		// and any other status adds 0 to both.
		xsql.update(sql, (TaskStatusEnum.SUCCESS == status ? 1 : 0), (TaskStatusEnum.FAILED == status ? 1 : 0), date, task_group);
	}

	/**
	 * 获取分组日志
	 * 
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public TaskDate getTaskDate(String date, String task_group) throws Exception {
		// `for update` locks the matched row only until the surrounding transaction ends, so it
		// must be called inside one for the lock to matter.
		String sql = "select * from t_task_date where date = $s{date} and task_group=$s{group} for update";
		return xsql.query(TaskDate.class, sql, date, task_group);
	}
	
	/**
	 * 统计未成功的任务数量
	 * 
	 * @param task_group
	 * @return
	 * @throws Exception
	 */
	public int countUnsuccessfulTask(String date, String task_group)throws Exception{
		String sql = "select count(1) as count from t_task where date = $s{date} and task_group=$s{group} and status<>$s{status}";
		Task task = xsql.query(Task.class, sql,date,task_group,TaskStatusEnum.SUCCESS);
		// A missing result row is read as zero unsuccessful tasks.
		if(task  == null) {
			return 0;
		}
		return task.getCount();
	}
	
	/**
	 * 给父任务填充执行结果数据
	 *
	 * @return
	 * @throws Exception
	 */
	public int updateTaskParams(String json,String date, long task_id) throws Exception{
		// Writes the JSON into `params` of every task that depends on `task_id` (those listing it
		// as `dependent_id`) for the date, and returns the number of rows changed.
		String sql = "update t_task set params=$s{json} where `date`=$s{date} and task_id in (select task_id from t_task_dependent where dependent_id=$d{task_id})";
		return xsql.update(sql, json,date, task_id);
	}
	
	/**
	 * 给任务填充执行结果数据
	 * 
	 * @return
	 * @throws Exception
	 */
	public int updateTaskParams2(String json, String date, long task_id) throws Exception {
		// Unlike `updateTaskParams`, only the task's own row for the date is written.
		String sql = "update t_task set params=$s{json} where `date`=$s{date} and task_id=$s{task_id}";
		return xsql.update(sql, json, date, task_id);
	}
	
	/**
	 * 判断依赖
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Task> checkDependent(String date, long task_id)throws Exception{
		// Lists the prerequisites of `task_id` whose run on the date is not `SUCCESS`. An empty
		// list means none are outstanding, which includes prerequisites that have no row for that
		// date.
		String sql = "select * from t_task where date=$s{date} and status<>$s{status} and task_id in (select dependent_id from t_task_dependent where task_id=$d{task_id})";
		return xsql.list(Task.class, sql,date, TaskStatusEnum.SUCCESS, task_id);
	}
}
