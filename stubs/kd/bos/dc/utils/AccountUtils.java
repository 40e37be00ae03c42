package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in for the host platform's account directory: the accounts of this environment are named
 * in the system property "kd.accounts" as accountId@tenantId, separated by commas.
 */
public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        String accounts = System.getProperty("kd.accounts");
        if (accounts == null) {
            throw new IllegalStateException("no accounts configured: kd.accounts");
        }
        List<Account> list = new ArrayList<>();
        for (String account : accounts.split(",")) {
            String[] parts = account.trim().split("@");
            list.add(new Account(parts[0], parts[1]));
        }
        return list;
    }
}
