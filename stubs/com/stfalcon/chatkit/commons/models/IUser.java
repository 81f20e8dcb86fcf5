/*
 * Замена библиотеки chatkit (com.github.stfalcon:chatkit), которой нет ни в одном доступном
 * реестре: своя реализация только того, что вызывает чат приложения.
 */
package com.stfalcon.chatkit.commons.models;

/**
 * Автор сообщения.
 */
public interface IUser {

    String getId();

    String getName();

    String getAvatar();
}
