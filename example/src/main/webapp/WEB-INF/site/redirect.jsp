<% response.sendRedirect("%p{app}/web/page"); %>
