package com.lanrarix.template.store;

import java.io.Serializable;

/**
 * The context that a store groups templates under; the stores here pass it through.
 */
public class TemplateContext implements Serializable {
}
