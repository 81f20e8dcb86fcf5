/*
 * Замена библиотеки chatkit (com.github.stfalcon:chatkit), которой нет ни в одном доступном
 * реестре: своя реализация только того, что вызывает чат приложения.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/**
 * Сообщение чата.
 */
public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
