package com.lanrarix.template.population;

/**
 * The renderers that a field names through its "renderer" qualifier, implemented by the caller.
 */
public interface RendererRegistry {

    /**
     * @return the value rendered as text by the named renderer, or null when there is no renderer
     *         of that name
     */
    String render(String rendererName, String[] params, Object value);
}
