/*
 * Wraps each @ViReturn method so that callers get a Result. Ioc picks this maker up by its $aop_
 * bean name.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * @ViReturn 的拦截器：Result 原样返回，其他返回值作为成功的数据，异常转为错误信息
 */
@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            try {
                chain.doChain();
                Object re = chain.getReturn();
                // A null return is wrapped too, as a success with null data.
                chain.setReturnValue(re instanceof Result ? re : Result.success(re));
            } catch (Exception e) {
                chain.setReturnValue(Result.error(e.getMessage()));
            }
        });
    }
}
