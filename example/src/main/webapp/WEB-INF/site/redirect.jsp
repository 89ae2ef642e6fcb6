<% response.sendRedirect("/web/page"); %>
