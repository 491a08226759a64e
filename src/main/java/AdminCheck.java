/*
 * Returns true when the installer's security service reports that the current user is not an
 * administrator, or when that lookup throws and value stays false.
 */
import com.installshield.wizard.service.security.SecurityService;
import com.zerog.ia.api.pub.CustomCodeRule;

public class AdminCheck extends CustomCodeRule
{

	@Override
	public boolean evaluateRule()
	{
		System.out.println("CUSTOM RULE START: AdminCheck");
		boolean value = false;
		try
		{
			SecurityService svc = (SecurityService) ruleProxy.getService(SecurityService.class);
			value = svc.isCurrentUserAdmin();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (value)
			return false;
		return true;
	}

}
