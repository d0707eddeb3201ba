/*
 * Walks every handler method in the Spring MVC request mappings and turns each one carrying a
 * given marker annotation into flat records, one per URL pattern and HTTP method. Both public
 * getters share the private collect loop and differ only in the factory they pass. DoNotAuthorize
 * endpoints keep just the pattern and method name, while CustomURI mappings also carry the
 * annotation's value. With no RequestMappingHandlerMapping beans injected, the list stays empty
 * and both getters return empty lists.
 */
package com.ralnoro.authorization.common;

import com.ralnoro.authorization.annotations.CustomURI;
import com.ralnoro.authorization.annotations.DoNotAuthorize;
import com.ralnoro.authorization.representations.annotations.CustomURI.Mapping;
import com.ralnoro.authorization.representations.annotations.DoNotAuthorize.Endpoint;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Collects the application's handler methods marked {@link DoNotAuthorize} or {@link CustomURI},
 * once for each of their patterns and HTTP methods. A mapping without a method stands for all of
 * them.
 *
 */
public class AnnotationCollector {

    /**
     * Injection is optional, so a context without handler mappings keeps this empty default. A
     * collector made with new, as RemoteBootstrapTest does, also keeps it and collects nothing.
     */
    @Autowired(required = false)
    private List<RequestMappingHandlerMapping> handlerMappings = Collections.emptyList();

    public List<Endpoint> getDoNotAuthorizeEndpoints() {
        return collect(DoNotAuthorize.class, annotation -> Endpoint::new);
    }

    public List<Mapping> getCustomURIMappings() {
        return collect(CustomURI.class, annotation -> (uri, method) -> new Mapping(uri, method, annotation.value()));
    }

    private <A extends Annotation, T> List<T> collect(Class<A> type,
                                                      Function<A, BiFunction<String, String, T>> factory) {
        List<T> collected = new ArrayList<>();
        for (RequestMappingHandlerMapping handlerMapping : handlerMappings) {
            handlerMapping.getHandlerMethods().forEach((info, handlerMethod) -> {
                A annotation = handlerMethod.getMethodAnnotation(type);
                if (annotation != null) {
                    Set<RequestMethod> methods = info.getMethodsCondition().getMethods();
                    for (String pattern : info.getPatternValues()) {
                        // A mapping with no method condition matches every HTTP method, so it
                        // expands to one record per RequestMethod constant. A mapping with two
                        // patterns and two methods gives four records, in pattern-then-method
                        // order.
                        for (RequestMethod method : methods.isEmpty() ? EnumSet.allOf(RequestMethod.class) : methods) {
                            collected.add(factory.apply(annotation).apply(pattern, method.name()));
                        }
                    }
                }
            });
        }
        return collected;
    }
}
