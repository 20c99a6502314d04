/*
 * JSON request body. age is a primitive int, so a new object reads 0.
 */
package com.pelratra.frame.send.test;

/**
 * HaClientTest的请求JSON对象
 */
public class InDto {
	private String name;
	private int age;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}
}
