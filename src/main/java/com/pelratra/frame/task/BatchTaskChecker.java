/*
 * Finds a cycle among task dependencies. It builds a graph with an edge from each dependency to
 * the task that depends on it, walks it depth first, and stops at the first cycle found. It logs
 * that cycle and returns its tasks in path order, or null when there is none.
 */
package com.pelratra.frame.task;

import com.pelratra.frame.task.dao.BatchTaskDao;
import com.pelratra.frame.task.modal.Task;
import com.pelratra.frame.task.modal.TaskDependent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchTaskChecker {

	private static final Logger log = LoggerFactory.getLogger(BatchTaskChecker.class);

	@Resource
	private BatchTaskDao dao;

	public List<Task> checkCycle() throws Exception {

		Set<Long> nodes = new HashSet<>();
		// Keyed by dependentId; each list holds the tasks that depend on that id.
		Map<Long, List<Long>> edges = new HashMap<>();
		for (TaskDependent td : dao.listAllTaskDependents()) {
			nodes.add(td.getTaskId());
			nodes.add(td.getDependentId());

			List<Long> list = edges.get(td.getDependentId());
			if (list == null) {
				list = new ArrayList<Long>();
				edges.put(td.getDependentId(), list);
			}
			list.add(td.getTaskId());
		}

		List<Long> cycleIds = check0(nodes, edges);
		if (cycleIds == null) {
			return null;
		}
		Map<Long, Task> tasks = new HashMap<>();
		for (Task t : dao.listAllTaskConf()) {
			tasks.put(t.getTaskId(), t);
		}

		StringBuffer sb = new StringBuffer();
		List<Task> cycle = new ArrayList<>();
		for (Long x : cycleIds) {
			Task t = tasks.get(x);
			// 未启用的任务不在启用的配置中，只报其编号
			if (t == null) {
				t = new Task();
				t.setTaskId(x);
			}
			cycle.add(t);
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(t.getTaskId()).append("-").append(t.getName());
		}
		log.error("发现环路: {}", sb.toString());

		return cycle;
	}

	/**
	 * 
	 * @param nodes  运行依赖中出现的任务
	 * 
	 * @param edges  任务依赖关系
	 * 
	 */
	private List<Long> check0(Set<Long> nodes, Map<Long, List<Long>> edges) {

		// Each pass starts from an arbitrary unvisited node; dfs removes every node it reaches, so
		// explored nodes are not used as new starting points.
		Stack<Long> stack = null;
		long x = -1;
		while (!nodes.isEmpty()) {

			Iterator<Long> it = nodes.iterator();
			long node = it.next();

			it.remove();
			stack = new Stack<>();
			x = dfs(node, stack, nodes, edges);
			if (x != -1) {
				break;
			}
		}

		if (x == -1)
			return null;

		// Rebuilds the cycle by popping back to x, so x is both first and last. For edges 1→2,
		// 2→3, 3→1 started at 1, the stack is [1,2,3], dfs returns 1, and the list grows [1],
		// [3,1], [2,3,1], [1,2,3,1].
		List<Long> cycle = new LinkedList<>();
		cycle.add(0, x);
		while (!stack.isEmpty()) {
			
			long c = stack.pop();
			cycle.add(0, c);
			if (c == x) {
				break;
			}
		}

		return cycle;
	}

	/**
	 * 检查路径上是否有循环
	 * 
	 * @param node  当前节点
	 * 
	 * @param stack  路径保存栈
	 * 
	 * @param nodes  未访问过的节点
	 * 
	 * @param edges  节点之间的依赖关系
	 */
	private long dfs(long node, Stack<Long> stack, Set<Long> nodes, Map<Long, List<Long>> edges) {

		stack.push(node);
		nodes.remove(node);

		List<Long> list = edges.get(node);
		// A node that nothing depends on ends the path here.
		if (list == null) {
			stack.pop();
			return -1;
		}

		for (Long c : list) {

			// 这里对于 <: 这种关系使用路径包含关系：包含关系表明有循环依赖
			if (stack.contains(c)) {
				// The stack is left unpopped on this path so that check0 can read the cycle from
				// it.
				return c;
			}

			long x = dfs(c, stack, nodes, edges);
			if (x != -1)
				return x;
		}

		stack.pop();
		return -1;
	}
}
