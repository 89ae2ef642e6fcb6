<%@ page contentType="text/html;charset=ISO-8859-1" import="co.com.zalmeto.sla.apphub.api.session.SessionBean, org.springframework.web.context.support.WebApplicationContextUtils" %>
<% SessionBean ssn = WebApplicationContextUtils.getRequiredWebApplicationContext( application ).getBean( SessionBean.class ); %>
<!DOCTYPE html>
<html>
<head><title>Account</title></head>
<body>
<h1 class="account">Signed in as <%= ssn.getUser( ).getName( ) %></h1>
</body>
</html>
