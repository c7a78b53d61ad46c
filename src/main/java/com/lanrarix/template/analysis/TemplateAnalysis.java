package com.lanrarix.template.analysis;
public class TemplateAnalysis implements java.io.Serializable {}
