package com.rentarex.ideye.service;

/**
 * ServiceのUUID情報を提供するクラス.
 */
public class UUIDInfo {
    /** uuid. */
    private String uuid;

    /** uuidの有効状態フラグ （ true 有効 ）. */
    private boolean active;

    /**
     * オプション情報設定.
     *
     * @param uuid             uuid
     * @param active           uuidの有効状態フラグ （ true 有効 ）
     */
    public void setOptions(String uuid, boolean active) {
        this.uuid = uuid;
        this.active = active;
    }

    /**
     * uuidを取得する.
     * @return uuid
     * @throws なし
     */
    public String getUUID()
    {
        return this.uuid;
    }

    /**
     * uuidの有効状態を確認する.
     * @return uuidの有効状態フラグ （ true 有効 ）
     * @throws なし
     */
    public boolean active()
    {
        return this.active;
    }
}
