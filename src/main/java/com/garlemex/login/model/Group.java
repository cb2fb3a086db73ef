package com.garlemex.login.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;

/**
 * A named group of users, such as SUPERUSER.
 */
public class Group extends BaseBean implements Serializable {
}
