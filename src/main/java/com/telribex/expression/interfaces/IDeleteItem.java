package com.telribex.expression.interfaces;

/**
 * 通过回调删除对应的数据
 */
public interface IDeleteItem {
    /**
     * id is the server's package id (imgID) of the removed record; Downloaded passes it on to
     * refresh the liked list.
     */
    void delete(int id);
}
