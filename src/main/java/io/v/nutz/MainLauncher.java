/*
 * Boots the Nutz Boot app and, once Ioc creates this bean, builds the tables and runs
 * platform.sql. It also supplies a per-request upload adaptor.
 */
package io.v.nutz;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;
import org.nutz.mvc.upload.UploadAdaptor;

/**
 * 启动类：启动时建表
 */
@IocBean(create = "init")
public class MainLauncher {

    @Inject
    private Dao dao;

    public static void main(String[] args) {
        new NbApp().setArgs(args).run();
    }

    public void init() {
        // false keeps existing tables; each @Table class under io.v.nutz gets a table only if it
        // is absent.
        Daos.createTablesInPackage(dao, "io.v.nutz", false);
        for (String sql : Strings.splitIgnoreBlank(Files.read("platform.sql"), ";")) {
            dao.execute(Sqls.create(sql));
        }
    }

    /**
     * 视频上传适配器，临时文件保留原扩展名
     */
    @IocBean(name = "fileUpload", singleton = false)
    public UploadAdaptor fileUpload() {
        // singleton=false gives each injection a fresh adaptor over tmpdir/trainEdu-upload.
        return new UploadAdaptor(System.getProperty("java.io.tmpdir") + "/trainEdu-upload");
    }
}
