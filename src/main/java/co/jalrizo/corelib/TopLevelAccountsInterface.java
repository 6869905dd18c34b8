/*
 * Lets the service ask the accounts picker to refresh its rows.
 */
package co.jalrizo.corelib;

public interface TopLevelAccountsInterface
{

	public void UpdateAccountsPicker();
}
