package com.velrelin.capture.columbus.ws.server;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Spring bean that exposes exactly one AuthenticationHandler for the whole context.
 */
public class AuthenticationHandlerFactory  implements FactoryBean<AuthenticationHandler>, BeanFactoryAware {
    //The one and only, done once per application
    private AuthenticationHandler handler;

    /**
     * Callback that supplies the owning factory to a bean instance.
     * <p>Invoked after the population of normal bean properties but before an initialization callback such as
     * {@link InitializingBean#afterPropertiesSet()} or a custom init-method.
     *
     * @param beanFactory owning BeanFactory (never <code>null</code>). The bean can immediately call
     *                    methods on the factory.
     * @throws BeansException in case of initialization errors
     * @see BeanInitializationException
     */
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        //check the bean factory for an implementation of {@link AuthenticationHandler}, pick the first
        Map<String, AuthenticationHandler> handlers = ((ListableBeanFactory)beanFactory).getBeansOfType(AuthenticationHandler.class);
        // With several handlers, the one chosen follows the iteration order of the returned map.
        if (handlers.size() > 0) {
            //supplied, use the first
            handler = handlers.values().iterator().next();
        } else {
            //nothing supplied, use the default
            handler = new AuthenticationHandler() {
                @Override
                public void filter(ContainerRequestContext requestContext) throws IOException {
                    //NOOP (no security)
                }
            };
        }
    }

    /**
     * Return an instance (possibly shared or independent) of the object managed by
     * this factory.
     * <p>As with a {@link BeanFactory}, this allows support for both the
     * Singleton and Prototype design pattern.
     *
     * @return an instance of the bean (can be <code>null</code>)
     * @throws Exception in case of creation errors
     */
    @Override
    public AuthenticationHandler getObject() throws Exception {
        // Set only in setBeanFactory; returns null if called before that callback.
        return handler;
    }


    /**
     * Return the type of object that this FactoryBean creates,
     * or <code>null</code> if not known in advance.
     * <p>This allows one to check for specific types of beans without
     * instantiating objects, for example on autowiring.
     * <p>In the case of implementations that are creating a singleton object,
     * this method should try to avoid singleton creation as far as possible;
     * it should rather estimate the type in advance.
     * For prototypes, returning a meaningful type here is advisable too.
     * <p>This method can be called <i>before</i> this FactoryBean has
     * been fully initialized. It must not rely on state created during
     * initialization; of course, it can still use such state if available.
     * <p><b>NOTE:</b> Autowiring will simply ignore FactoryBeans that return
     * <code>null</code> here. Therefore it is highly recommended to implement
     * this method properly, using the current state of the FactoryBean.
     *
     * @return the type of object that this FactoryBean creates,
     * or <code>null</code> if not known at the time of the call
     * @see ListableBeanFactory#getBeansOfType
     */
    @Override
    public Class<?> getObjectType() {
        return AuthenticationHandler.class;
    }

    /**
     * Is the object managed by this factory a singleton? That is,
     * will {@link #getObject()} always return the same object
     * (a reference that can be cached)?
     * <p><b>NOTE:</b> If a FactoryBean indicates to hold a singleton object,
     * the object returned from <code>getObject()</code> might get cached
     * by the owning BeanFactory. Hence, do not return <code>true</code>
     * unless the FactoryBean always exposes the same reference.
     * <p>The singleton status of the FactoryBean itself will generally
     * be provided by the owning BeanFactory; usually, it has to be
     * defined as singleton there.
     * <p><b>NOTE:</b> This method returning <code>false</code> does not
     * necessarily indicate that returned objects are independent instances.
     * An implementation of the extended {@link SmartFactoryBean} interface
     * may explicitly indicate independent instances through its
     * {@link SmartFactoryBean#isPrototype()} method. Plain {@link FactoryBean}
     * implementations which do not implement this extended interface are
     * simply assumed to always return independent instances if the
     * <code>isSingleton()</code> implementation returns <code>false</code>.
     *
     * @return whether the exposed object is a singleton
     * @see #getObject()
     * @see SmartFactoryBean#isPrototype()
     */
    @Override
    public boolean isSingleton() {
        // The same handler reference is returned on every call, so the owning factory may cache
        // it.
        return true;
    }
}
