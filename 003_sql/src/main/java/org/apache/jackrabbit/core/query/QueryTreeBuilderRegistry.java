package org.apache.jackrabbit.core.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import javax.jcr.query.InvalidQueryException;

/**
 * Replaces Jackrabbit 1.4's class of the same name, which finds its query builders through
 * javax.imageio.spi.ServiceRegistry; since Java 9 that accepts ImageIO classes only, so no query
 * could run on Java 17. This one reads the same META-INF/services list with ServiceLoader.
 */
public class QueryTreeBuilderRegistry {
    private static final List BUILDERS = new ArrayList();
    private static final Set LANGUAGES = new HashSet();

    static {
        for (QueryTreeBuilder builder : ServiceLoader.load(QueryTreeBuilder.class,
                QueryTreeBuilderRegistry.class.getClassLoader())) {
            BUILDERS.add(builder);
            LANGUAGES.addAll(Arrays.asList(builder.getSupportedLanguages()));
        }
    }

    public static QueryTreeBuilder getQueryTreeBuilder(String language) throws InvalidQueryException {
        for (int i = 0; i < BUILDERS.size(); i++) {
            QueryTreeBuilder builder = (QueryTreeBuilder) BUILDERS.get(i);
            if (builder.canHandle(language)) {
                return builder;
            }
        }
        throw new InvalidQueryException("Unsupported language: " + language);
    }

    public static String[] getSupportedLanguages() {
        return (String[]) LANGUAGES.toArray(new String[LANGUAGES.size()]);
    }
}
