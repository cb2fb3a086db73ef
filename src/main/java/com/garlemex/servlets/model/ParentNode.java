package com.garlemex.servlets.model;

import java.io.Serializable;

/**
 * A class that serves solely as a parent node for other classes
 *
 */
public class ParentNode extends Node implements Serializable{}
