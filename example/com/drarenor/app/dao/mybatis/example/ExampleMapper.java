/*
 * Annotated SQL for the demo table dw_example, with each argument bound by its @Param name to a
 * #{...} placeholder; the plug-ins set up in DWMybatisExample rewrite these statements before they
 * run.
 */
package com.drarenor.app.dao.mybatis.example;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarenor.app.dao.mybatis.page.DWPage;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * The example's statements: plain ones get the tenant and the management fields from the
 * plug-ins, tagged ones say where they go.
 */
public interface ExampleMapper {

    @Insert("insert into dw_example (id, name) values (#{id}, #{name})")
    int insert(@Param("id") long id, @Param("name") String name);

    /**
     * Each %%{...}%% tag follows a value with no comma, so its expansion has to bring its own
     * leading comma, as DWManagementFieldTest's expected SQL shows.
     */
    @Insert("insert into dw_example (id, name %%{tenantName}%% %%{mgmtFieldInsertColumns}%%)"
            + " values (#{id}, #{name} %%{tenantValue}%% %%{mgmtFieldInsertParams}%%)")
    int insertTagged(@Param("id") long id, @Param("name") String name);

    @Update("update dw_example set name = #{name} where id = #{id}")
    int rename(@Param("id") long id, @Param("name") String name);

    @Insert("insert into dw_example (id, name, secret) values (#{id}, #{name}, #{secret})")
    int insertSecret(@Param("id") long id, @Param("name") String name, @Param("secret") String secret);

    /**
     * Columns are listed by name rather than *, because SqlColumnCryptoUtil rewrites only select
     * items that are bare columns.
     */
    @Select("select id, name, secret, tenantsid, create_by, create_date, modified_by, modified_date from dw_example order by id")
    List<Map<String, Object>> selectAll();

    /**
     * No LIMIT is written here; the MyBatis-Plus pagination plug-in adds it for the page argument.
     */
    @Select("select id, name from dw_example order by id")
    IPage<Map<String, Object>> page(DWPage<Map<String, Object>> page);
}
